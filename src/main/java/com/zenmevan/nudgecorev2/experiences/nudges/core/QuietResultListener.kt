/*
 * Result listener that ignores both success results and failure messages.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

internal class QuietResultListener : JsonStringHandler {
    override fun onSuccess(result: String?) {}
    override fun onFailure(error: String) {}
}
