/*
 * Calls show on the coachmark nudge only after checks confirm it can still be displayed.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

internal class PopupDismissCoroutine(
    val manager: CoachmarkNudge
) {

    fun invokeSuspend() {
        try {
            val activity = manager.activity

            // A finishing or destroyed activity, a detached target, or a null targetView (caught
            // below) skips show.
            if (
                !activity.isFinishing &&
                !activity.isDestroyed &&
                manager.targetView!!.isAttachedToWindow
            ) {
                manager.show()
            }
        } catch (_: Exception) {

        }
    }
}
