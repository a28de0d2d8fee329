/*
 * Implements JsonStringHandler with empty handlers, discarding both success results and failure
 * messages.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class QuietResultCallback : JsonStringHandler {
    override fun onSuccess(result: String?) {
    }

    override fun onFailure(error: String) {
    }
}
