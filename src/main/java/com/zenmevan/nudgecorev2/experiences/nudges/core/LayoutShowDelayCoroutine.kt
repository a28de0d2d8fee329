/*
 * After a 50 ms suspend, launches a main-dispatcher coroutine that makes the layout visible; run
 * returns without waiting for that launch to finish.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LayoutShowDelayCoroutine(private val layout: LinearLayout) {
    suspend fun run() {
        kotlinx.coroutines.delay(50L)
            CoroutineScope(Dispatchers.Main).launch {
                layout.visibility = View.VISIBLE
        }
    }
}
