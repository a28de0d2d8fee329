/*
 * Relays StringCallback success and failure strings to an optional Nudge.NudgeResponse; with a
 * null response both calls do nothing.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.utility.StringCallback

class AddLeadsCallback(private val onResult: Nudge.NudgeResponse?) : StringCallback {
    override fun onFailure(error: String) {
        onResult?.onFailure(error)
    }

    override fun onSuccess(response: String) {
        onResult?.onSuccess(response)
    }
}
