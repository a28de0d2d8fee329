/*
 * Places a popup LinearLayout next to a spotlight target. Because the class is a () -> Unit, an
 * instance can be handed over as a callback. Invoking it adds popupView to parentLayout once.
 * After a 50 ms main-looper post and another 50 ms coroutine delay, it finds the target's center,
 * applies scaled offsets from the nudge props and moves the SpotlightManager's popupWindow there.
 * It then notifies the manager through onPopupPositioned and makes parentLayout visible.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * location is a shared reference that is read only when positioning runs, so a value stored into
 * it after construction is still used.
 */
class PopupViewAttacher(
    private val parentLayout: LinearLayout,
    private val location: Ref.ObjectRef<IntArray>,
    private val spotlightManager: SpotlightManager,
    private val popupView: LinearLayout
) : () -> Unit {

    fun addPopupToLayout() {
        DebugLogger.debugLog("PopUp View","adding view to global layout")

        // A later completion pass of the same content only positions the popup again.
        if (popupView.parent == null) parentLayout.addView(popupView)
        // The two 50 ms waits give the layout pass time to size popupView. If read earlier, its
        // width and height can still be 0, and the centering would be off.
        Handler(Looper.getMainLooper()).postDelayed({
            showPopupAfterDelay(
                popupView,
                location,
                spotlightManager,
                parentLayout
            )
        }, 50)
    }

    private fun showPopupAfterDelay(
        popupView: LinearLayout,
        location: Ref.ObjectRef<IntArray>,
        spotlightManager: SpotlightManager,
        popupViewGlobal: LinearLayout
    ) {
        // Each call has its own flag, so the positioning block below runs once per call.
        var updated = false
        CoroutineScope(Dispatchers.Main).launch {
            delay(50)
            CoroutineScope(Dispatchers.Main).launch {
                val width = popupView.width
                val height = popupView.height
                val halfWidth = width / 2
                DebugLogger.debugLog("location", "${location.element[0]},${location.element[1]}")
                val screenHeight = Resources.getSystem().displayMetrics.heightPixels

                // Center of the target: taken from its bounds when known, else from its location and size
                val centerX: Int
                val centerY: Int
                // When targetRect is set, the center is the rectangle's midpoint: left 100, right
                // 300, top 400 and bottom 500 give (200, 450).
                if (spotlightManager.targetRect == null) {
                    centerX = location.element[0] + spotlightManager.targetView.width / 2
                    centerY = location.element[1] + spotlightManager.targetView.height / 2
                } else {
                    centerX = ((spotlightManager.targetRect!!.right - spotlightManager.targetRect!!.left) / 2f +
                            spotlightManager.targetRect!!.left).toInt()
                    centerY = ((spotlightManager.targetRect!!.bottom - spotlightManager.targetRect!!.top) / 2f +
                            spotlightManager.targetRect!!.top).toInt()
                }
                DebugLogger.debugLog(
                    "PopUp View",
                    "102 ${spotlightManager.targetView.width},${spotlightManager.targetView.height}"
                )
                DebugLogger.debugLog("PopUp View", "$centerX,$centerY")
                DebugLogger.debugLog("PopUp View", spotlightManager.nudgeObject.toString())

                // contentX and contentY are multiplied by the session scale factors, and each
                // offset defaults to 0 when props or the key is absent.
                val offsetX: Number = getJsonObject("props", spotlightManager.nudgeObject)
                    ?.let { getInt("contentX", it) }
                    ?.let { NudgeSessionData.nudgeswidthScale * it }
                    ?: 0
                // For example, contentX 10 with a width scale of 1.5 gives an offset of 15, which
                // moves center x 200 to 215.
                val x = offsetX.toInt() + centerX
                val offsetY: Number = getJsonObject("props", spotlightManager.nudgeObject)
                    ?.let { getInt("contentY", it) }
                    ?.let { NudgeSessionData.nudgesheightScale * it }
                    ?: 0
                val y = offsetY.toInt() + centerY
                DebugLogger.debugLog("PopUp View", "$x,$y")
                DebugLogger.debugLog("PopUp View", "$width,$height")
                // Subtracting half the popup's size centers it on the point: x 215 and y 450 with
                // a 120 by 80 popup give (155, 410).
                val popupX = x - halfWidth
                val popupY = y - height / 2
                DebugLogger.debugLog("PopUp View", "$popupX,$popupY")

                if (!updated) {
                    val popupWindow = spotlightManager.popupWindow
                    if (popupWindow != null && popupWindow.isShowing) {
                        try {
                            // A width and height of -1 keep the popup's current size, so only its
                            // position changes. A failure is logged, and the remaining steps still
                            // run.
                            popupWindow.update(popupX, popupY, -1, -1, true)
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    popupView.requestLayout()
                                }
                            }
                        } catch (e: Exception) {
                            DebugLogger.errorLog("Popup", "PopupWindow update failed: ${e.message}")
                        }
                    }
                    // This runs whether or not the window was showing and whether or not the
                    // update threw.
                    spotlightManager.onPopupPositioned()
                    popupViewGlobal.visibility = View.VISIBLE
                    updated = true
                }
                DebugLogger.debugLog("PopUp View", "updated Here $updated")
            }
        }
    }

    override fun invoke() {
        addPopupToLayout()
    }
}
