/*
 * Adds a popup's content view to its global container, then after a short delay moves the nudge's
 * PopupWindow into place. The anchor is the center of targetRect when set, else targetView's
 * on-screen center. The contentX and contentY values from the nudge's props, scaled by the session
 * scales, are added, and half the popup size is subtracted to center it. The container becomes
 * visible only after an update.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PopupPositionTask(
    private val popupViewGlobal: LinearLayout,
    private val nudge: CoachmarkNudge,
    private val popupView: LinearLayout
) : () -> Unit {

    /**
     * Positioning runs about 100 ms later: a 50 ms post to the main looper, then another 50 ms
     * delay in positionPopup, so layout can set popupView's size.
     */
    fun show() {
        // Add the popup view to its global container; a later completion pass only positions it again
        if (popupView.parent == null) popupViewGlobal.addView(popupView)

        // Position the popup once layout is updated
        Handler(Looper.getMainLooper()).postDelayed(
            { positionPopup(popupView, nudge, popupViewGlobal) },
            50
        )

    }

    override fun invoke() {
        show()
    }

    companion object {
        private fun positionPopup(popupView: LinearLayout, nudge: CoachmarkNudge, popupViewGlobal: LinearLayout) {

            CoroutineScope(Dispatchers.Main).launch {
                delay(50)

                try {
                    val location = IntArray(2)
                    var value = "view center"
                    var value2=0
                    var value3=0

                    // With no targetRect, the anchor is targetView's center on screen; a view at
                    // (100, 400) sized 200x80 gives (200, 440).
                    if (nudge.targetRect == null) {
                        DebugLogger.debugLog("CoachmarkManager", "Attempting to show popupWindow 1")
                        nudge.targetView!!.getLocationOnScreen(location)
                        value2 = location[0] + nudge.targetView!!.width / 2
                        value3 = location[1] + nudge.targetView!!.height / 2

                    } else {
                    DebugLogger.debugLog("CoachmarkManager", "Attempting to show popupWindow 2")
                        // The rect center is computed in float and truncated; left 10, right 25
                        // gives 17.5, stored as 17.
                        value2 = (nudge.targetRect!!.left + (nudge.targetRect!!.right - nudge.targetRect!!.left) / 2f).toInt()
                        value3 = (nudge.targetRect!!.top + (nudge.targetRect!!.bottom - nudge.targetRect!!.top) / 2f).toInt()
                    }

                    val popupWidth = popupView.width
                    val popupHeight = popupView.height
                    val xArcBack =
                    value2
                    val yArcBack =
                    value3
                    DebugLogger.debugLog("view center", "$xArcBack" + "," + yArcBack + " " + (getJsonObject("props", nudge.nudgeObject)?.let { getInt("contentX", it) }) + " scale " + NudgeSessionData.nudgeswidthScale)
                    // contentX is scaled by nudgeswidthScale and truncated, with 0 added when
                    // props is absent; contentX 20 at scale 1.5 moves the anchor right by 30.
                    val arcXBack = xArcBack + (getJsonObject("props", nudge.nudgeObject)?.let { getInt("contentX", it) }?.let { it * NudgeSessionData.nudgeswidthScale } ?: 0f).toInt()
                    val arcYBack = yArcBack + (getJsonObject("props", nudge.nudgeObject)?.let { getInt("contentY", it) }?.let { it * NudgeSessionData.nudgesheightScale } ?: 0f).toInt()

                    value2 = arcXBack
                    value3 = arcYBack

                    value="view center api"
                    DebugLogger.debugLog(value, "$value2,$value3")
                    // Subtracting half the popup size yields the top-left corner that centers the
                    // popup on the anchor; (200, 440) with a 300x100 popup gives (50, 390).
                    value2 -= (popupWidth / 2)
                    value3 -= (popupHeight / 2)
                    value="view center final"
                    DebugLogger.debugLog(value, "$value2,$value3")

                    DebugLogger.debugLog("CoachmarkManager", "Attempting to show popupWindow $value2,$value3")
                    val popupWindow = nudge.popupWindow
                    // Only a window that is already showing is moved; otherwise the container's
                    // visibility stays unchanged.
                    if (popupWindow != null && popupWindow.isShowing) {
                        try {
                            // Width and height of -1 leave the window's current size unchanged
                            // while x and y move it.
                            popupWindow.update(value2, value3, -1, -1, true)

                            // The container is revealed about 50 ms after the move; the visibility
                            // change hops back to Main because views must be touched there.
                            CoroutineScope(Dispatchers.IO).launch {
                                delay(50)
                                CoroutineScope(Dispatchers.Main).launch {
                                    popupViewGlobal.visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Exception) {
                            DebugLogger.logWithSentinel("Popup", "PopupWindow update failed: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    // Failures while computing the position, such as a null targetView, are logged
                    // and leave the popup where it is.
                    DebugLogger.logWithSentinel("Popup", "Popup positioning failed: ${e.message}")
                }
            }
        }

    }
}
