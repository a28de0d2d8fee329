/*
 * Adapts a raw JSON response listener to a StringCallback, reporting both outcomes as fixed
 * lead-addition messages.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.StringCallback

class LeadAdditionCallback(private val leadCallback: StringCallback): JsonStringCallback {
        override fun onFailure(error: String) {
            leadCallback.onFailure("Lead Addition Failed for: $error")
        }

        override fun onSuccess(response: String) {
            // The response body is dropped, so callers only ever see this message.
            leadCallback.onSuccess("Lead Addition Successful")
        }

}
