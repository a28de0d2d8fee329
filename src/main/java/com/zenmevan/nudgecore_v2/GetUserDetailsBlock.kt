/*
 * Fetches the user's details from the Nudge SDK and answers a pending Flutter method call with
 * them. On success it replies with the map, and on failure with error code USER_DETAILS_ERROR and
 * the SDK's message.
 */
package com.zenmevan.nudgecore_v2

import com.zenmevan.nudgecorev2.core.Nudge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GetUserDetailsBlock(private val result: MethodChannel.Result) {
    suspend fun execute() {
        Nudge.getInstance().getUserDetails(object : Nudge.NudgeResponseWithData<Map<String, Any>> {
            override fun onSuccess(data: Map<String, Any>) {
                // Replies are posted to the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch { result.success(data) }
            }

            override fun onFailure(error: String) {
                CoroutineScope(Dispatchers.Main).launch { result.error("USER_DETAILS_ERROR", error, null) }
            }
        })
    }
}
