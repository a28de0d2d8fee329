/*
 * Result listener with empty success and failure callbacks, for callers that need a handler but
 * not the outcome.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

internal class SilentResultListener : JsonStringHandler {
    override fun onSuccess(result: String?) {
        // Intentionally left blank
    }

    override fun onFailure(error: String) {
        // Intentionally left blank
    }
}
