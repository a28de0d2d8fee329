/*
 * Logs a successful story SWIPE_LEFT submission. The rewards text is not read, and failures are
 * ignored without logging.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class StoryActivityFlingLeftCallback : JsonStringHandler {
    override fun onSuccess(rewards: String?) {
        DebugLogger.debugLog("","Story SWIPE_LEFT Submitted")
    }

    override fun onFailure(error: String) {

    }

}
