/*
 * Makes an optional FrameLayout visible when invoked as a no-argument function, posting the change
 * to the main thread; a null container does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

data class ShowContainerAction(
    val container: FrameLayout?,
) : () -> Unit {
    override fun invoke() {
        showContainer()
    }

    fun showContainer() {
        CoroutineScope(Dispatchers.Main).launch {
            container?.visibility = View.VISIBLE
        }
    }
}
