/*
 * Shows the manager's spotlight only while its activity is neither finishing nor destroyed and its
 * target view is attached; otherwise it only logs a debug message.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.DebugLogger

class SpotlightLaunchCoroutine(private val spotlightManager: SpotlightManager) {
    companion object {
        fun launchIfValid(spotlightManager: SpotlightManager){
            if (!spotlightManager.activity.isFinishing
                &&
                !spotlightManager.activity.isDestroyed
                &&
                spotlightManager.targetView.isAttachedToWindow) {
                spotlightManager.showSpotlight()
            } else {
                DebugLogger.debugLog("SpotlightManager", "Activity is not in a valid state to create spotlight")
            }
        }
    }
    suspend fun launch() {
        // The validity check runs when the posted runnable executes, so it sees the view and
        // activity state at that moment rather than when launch was called.
        spotlightManager.targetView.post { launchIfValid(spotlightManager) }
    }
}
