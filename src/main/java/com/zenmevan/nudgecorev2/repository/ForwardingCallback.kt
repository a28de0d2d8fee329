/*
 * Passes each success or failure response string unchanged to the wrapped JsonStringListener.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.JsonStringListener

class ForwardingCallback(private val listener: JsonStringListener) : JsonStringCallback {
    override fun onSuccess(response: String) {
        listener.onSuccess(response)
    }

    override fun onFailure(error: String) {
        listener.onFailure(error)
    }
}
