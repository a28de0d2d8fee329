/*
 * Dismisses the secondary popup window that the given spotlight manager returns, each time run is
 * called.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

class SecondaryPopupDismissTask(private val spotlight: SpotlightManager) {
    fun run() {
        spotlight.getSecondaryPopupWindow().dismiss()
    }
}
