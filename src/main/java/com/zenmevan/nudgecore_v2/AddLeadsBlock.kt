/*
 * Forwards a list of referral leads to the Nudge SDK and reports the result to the Dart side. Each
 * callback logs the outcome, then sends a nudge_callback message over the plugin channel with
 * ACTION set to SUCCESS or FAILURE and DATA set to the SDK's response or error string.
 */
package com.zenmevan.nudgecore_v2

import android.util.Log
import com.zenmevan.nudgecorev2.core.Nudge

internal class AddLeadsBlock(
    private val leads: List<Nudge.NudgeReferralLead>,
    private val plugin: NudgecoreV2Plugin
) {
    suspend fun execute() {
        Nudge.getInstance().addLeads(leads, object : Nudge.NudgeResponse {
            override fun onSuccess(response: String) {
                Log.d("Lead Api Success", response)
                val params = hashMapOf(
                    "TYPE" to "CORE",
                    "METHOD" to "nudge_add_leads",
                    "ACTION" to "SUCCESS",
                    "DATA" to response
                )
                plugin.channel.invokeMethod("nudge_callback", params)
            }

            override fun onFailure(error: String) {
                Log.d("Lead Api Failure", error)
                // The payload matches the success case except for ACTION and DATA.
                val params = hashMapOf(
                    "TYPE" to "CORE",
                    "METHOD" to "nudge_add_leads",
                    "ACTION" to "FAILURE",
                    "DATA" to error
                )
                plugin.channel.invokeMethod("nudge_callback", params)
            }
        })
    }
}
