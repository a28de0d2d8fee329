/*
 * Result listener that accepts success and failure callbacks and discards both without any action.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

internal class IgnoringResultListener : JsonStringHandler {
    override fun onSuccess(result: String?) {}
    override fun onFailure(error: String) {}
}
