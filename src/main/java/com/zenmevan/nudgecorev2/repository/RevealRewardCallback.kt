/*
 * Logs a debug message when the reveal-reward call succeeds and ignores failures; the response
 * body is never read.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback

class RevealRewardCallback : JsonStringCallback {

    override fun onSuccess(response: String) {
        DebugLogger.debugLog("Reveal Reward", "Sucess")
    }

    override fun onFailure(error: String) {
    }
}
