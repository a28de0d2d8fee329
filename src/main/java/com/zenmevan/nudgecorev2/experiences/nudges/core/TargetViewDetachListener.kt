/*
 * When the target view detaches, this waits 10 ms and then clicks the CoachmarkNudge's
 * coachmarkView on the main thread, if that view is set, ignoring any exception.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.View
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TargetViewDetachListener(private val manager: CoachmarkNudge):
    View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        DebugLogger.debugLog("TARGET VIEW","View Detached")
        DebugLogger.debugLog("TARGET VIEW","View Detached")
        // Each detach creates a fresh CoroutineScope that nothing holds, so the delayed click
        // cannot be cancelled by any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            delay(10)
            CoroutineScope(Dispatchers.Main).launch{
                try{
                 manager.coachmarkView?.callOnClick()

                }catch (e:Exception){

                }

            }
        }
    }
}
