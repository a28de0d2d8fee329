/*
 * Builds and shows a transparent, non-focusable popup holding one image, centred on a point offset
 * from the spotlight target. run creates a wrap-content layout with an image view sized from the
 * width and height refs and starts an image load on the main dispatcher without waiting for it. It
 * takes the target's centre from targetRect, or from the target view's screen location when that
 * is null, then adds scaled arrow offsets from the nudge props. The window is shown only while the
 * activity lives and the target is attached, but it is stored on the manager either way, where
 * PopupDismissDelayCoroutine later reads it.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SpotlightPopupCoroutine(
    private val width: Ref.IntRef,
    private val height: Ref.IntRef,
    private val spotlight: SpotlightManager,
    private val source: String
) {

    fun run() {

        val popUpLayout = LinearLayout(NudgeSessionData.context )
        val layoutParams = LinearLayout.LayoutParams(
            WRAP_CONTENT,  // width
            WRAP_CONTENT   // height
        )
        popUpLayout.layoutParams = layoutParams

        // The image view is sized from the ref values as read here, so later changes to the refs
        // do not resize it.
        val popUpImageView = ImageView(NudgeSessionData.context )
        popUpImageView.layoutParams =
            LinearLayout.LayoutParams(width.element, height.element)

        popUpLayout.addView(popUpImageView)

        // With a zero or negative width or height no image is loaded, and the popup still appears
        // with an empty image view.
        CoroutineScope(Dispatchers.Main).launch {
            // Ensure that width and height are greater than 0 before loading the image
            if (height.element > 0 && width.element > 0) {
                SpotlightManager.loadImageAsync(width.element, height.element, popUpImageView, source)
            }
        }

        val popUpWindow = PopupWindow(popUpLayout, WRAP_CONTENT, WRAP_CONTENT)
        // Get the position of the target view
        val rect = spotlight.targetRect
       var targetViewCenterX: Int
        var targetViewCenterY: Int

        if (rect == null) {
            val locationarr = IntArray(2)
            spotlight.targetView.getLocationOnScreen(locationarr)

            // Integer division: a view at x 100 with width 201 gives a centre x of 100 + 100 =
            // 200.
            targetViewCenterX = locationarr[0] + spotlight.targetView.width / 2
            targetViewCenterY = locationarr[1] + spotlight.targetView.height / 2
        } else {
            // Example: left 100 and right 300 give 100 + 200 / 2f = 200; toInt truncates any
            // fractional half.
            targetViewCenterX = (rect.left + (rect.right - rect.left) / 2f).toInt()
            targetViewCenterY = (rect.top + (rect.bottom - rect.top) / 2f).toInt()
        }
        DebugLogger.debugLog("PopUp View A", "1 $targetViewCenterX,$targetViewCenterY")
        // Calculate the popup position relative to the target view
        val positionX =
            targetViewCenterX + ((getJsonObject("props", spotlight.nudgeObject)?.let {
                getInt("spotlightArrowX", it)
            } ?: 0) * NudgeSessionData.nudgeswidthScale).toInt()
        val positionY =
            targetViewCenterY + ((getJsonObject("props", spotlight.nudgeObject)?.let {
                getInt("spotlightArrowY", it)
            } ?: 0) * NudgeSessionData.nudgesheightScale).toInt()

        DebugLogger.debugLog("PopUp View A","2 $positionX,$positionY")
        DebugLogger.debugLog("PopUp View A","3 ${width.element}")
        DebugLogger.debugLog("PopUp View A","4 ${height.element}")
        // Get the calculated popup position relative to the device's screen
        val originX = positionX - width.element / 2
        val originY = positionY - height.element / 2
        popUpWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popUpWindow.setOutsideTouchable(false)

        if (spotlight.getDismissOutside() == true) {
            // Outside-touch dismissal is not handled for this popup
        }
        // Non-focusable popup
        popUpWindow.setFocusable(false)

        // A finishing or destroyed activity or a detached target has no usable window, so showing
        // is skipped; a BadTokenException is logged rather than thrown.
        if (!spotlight.activity.isFinishing && !spotlight.activity.isDestroyed && spotlight.targetView.isAttachedToWindow) {
            try {
                popUpWindow.showAtLocation(
                    spotlight.targetView, Gravity.NO_GRAVITY, originX, originY
                )
            } catch ( e: WindowManager.BadTokenException) {
                DebugLogger.logWithSentinel("Spotlight", "PopupWindow show failed: ${e.message}")
            }
        }


        // Stored even when not shown, so a later dismiss check sees this window and finds it not
        // showing.
        spotlight.setSecondaryPopupWindow(popUpWindow)
    }
}
