/*
 * Dismisses the owner's popup after a 50 ms suspend, skipping windows that are absent or already
 * hidden.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import kotlinx.coroutines.delay

internal class PopupDismissCoroutine2(private val owner: NudgeTooltip) {
    suspend fun dismissAfterDelay() {
        delay(50)
        val window = owner.popupWindow
        if (window != null && window.isShowing) {
            window.dismiss()
        }
    }
}
