/*
 * When the observed view leaves its window, this waits about 10 ms off the main thread and then,
 * on the main thread, calls callOnClick on the spotlight view from popupController if one exists,
 * so that view's click handling runs; attaching does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.View
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

        class DetachWatcher(val popupController: SpotlightManager) :View.OnAttachStateChangeListener{

        override fun onViewDetachedFromWindow(v: View) {
            DebugLogger.debugLog("TARGET VIEW", "View Detached")
            CoroutineScope(Dispatchers.IO).launch {
                delay(10)
                CoroutineScope(Dispatchers.Main).launch {
                    popupController.getSpotlightView()?.callOnClick()
                }
            }
        }

        override fun onViewAttachedToWindow(v: View) {
        }
    }
