/*
 * Implements JsonStringHandler with empty success and failure handlers, so every result is
 * ignored.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class DefaultResultCallback : JsonStringHandler {
    override fun onSuccess(result: String?) {
    }

    override fun onFailure(error: String) {
    }
}
