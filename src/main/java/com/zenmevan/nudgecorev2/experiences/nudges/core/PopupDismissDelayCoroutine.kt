/*
 * After waiting 50 ms, dismisses the spotlight's secondary popup window only if it is still
 * showing.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

class PopupDismissDelayCoroutine(private val spotlight: SpotlightManager) {
    suspend fun run() {
        kotlinx.coroutines.delay(50L)
        if (spotlight.getSecondaryPopupWindow().isShowing) {
            spotlight.getSecondaryPopupWindow().dismiss()
        }
    }
}
