/*
 * Logs a successful story OPENED submission. The rewards text is not read, and failures are
 * ignored without logging.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class StoryActivityMediaOpenedCallback : JsonStringHandler {
    override fun onSuccess(rewards: String?) {
        DebugLogger.debugLog("","Story OPENED Submitted")
    }

    override fun onFailure(error: String) {

    }

}
