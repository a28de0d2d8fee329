/*
 * Logs a successful story CTA_CLICKED submission. The rewards text is not read, and failures are
 * ignored without logging.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class StoryActivityCtaClickCallback : JsonStringHandler {
    override fun onSuccess(rewards: String?) {
        DebugLogger.debugLog("","Story CTA_CLICKED Submitted")
    }

    override fun onFailure(error: String) {

    }

}
