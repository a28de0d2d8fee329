/*
 * Logs a successful story SWIPE_RIGHT submission. The rewards text is not read, and failures are
 * ignored without logging.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class StoryActivityFlingRightCallback : JsonStringHandler {
    override fun onSuccess(rewards: String?) {
        DebugLogger.debugLog("","Story SWIPE_RIGHT Submitted")
    }

    override fun onFailure(error: String) {

    }

}
