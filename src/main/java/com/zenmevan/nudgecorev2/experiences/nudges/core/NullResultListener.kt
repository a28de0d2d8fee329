/*
 * Result listener whose success and failure callbacks do nothing, so results and errors are
 * dropped.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

internal class NullResultListener : JsonStringHandler {
    override fun onSuccess(result: String?) {
        // Ignore
    }

    override fun onFailure(error: String) {
        // Ignore
    }
}
