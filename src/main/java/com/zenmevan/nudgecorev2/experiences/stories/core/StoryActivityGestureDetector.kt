package com.zenmevan.nudgecorev2.experiences.stories.core

import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenmevan.nudgecorev2.utility.DebugLogger

/**
 * Switches bottom sheet dragging on and off so that scrolls inside the WebView are not taken as
 * sheet drags.
 */
internal class StoryActivityGestureDetector(private val webView: WebView,private val bottomSheetDialog:BottomSheetDialog) : GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // distanceY is the previous y minus the current y, so a positive value means the finger
        // moved up.
        if (webView.canScrollVertically(-1) && distanceY > 0) {
            // WebView is not at the top
            // Disable BottomSheetBehavior from handling the gesture
            DebugLogger.debugLog("Scroll","1")
            bottomSheetDialog.behavior.isDraggable = false
        }
        else if (webView.canScrollVertically(1) && distanceY < 0 && distanceY > -30){
            // WebView is not at the bottom
            // Disable BottomSheetBehavior from handling the gesture
            DebugLogger.debugLog("Scroll","2 ${webView.canScrollVertically(-1)}")
            DebugLogger.debugLog("Scroll","2 $distanceY")
            bottomSheetDialog.behavior.isDraggable = false
        }
        // This pair is checked independently of the pair above. At the top, a downward move of
        // more than 30 px in one event hands the gesture to the sheet.
        if (!webView.canScrollVertically(-1) && distanceY < -30) {
            // WebView is at the top
            // Let BottomSheetBehavior handle the gesture
            DebugLogger.debugLog("Scroll","3")
            bottomSheetDialog.behavior.isDraggable = true
        }
        else if (!webView.canScrollVertically(1) && distanceY < 0 ){
            // WebView is at the bottom
            // Let BottomSheetBehavior handle the gesture
            DebugLogger.debugLog("Scroll","4")
            bottomSheetDialog.behavior.isDraggable = true

        }
        // super returns false, so the scroll is never consumed here.
        return super.onScroll(e1, e2, distanceX, distanceY)
    }
}
