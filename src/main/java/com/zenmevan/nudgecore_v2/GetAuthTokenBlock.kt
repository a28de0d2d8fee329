/*
 * Asks the Dart side for an auth token and suspends until it arrives. It posts a nudge_auth_token
 * message on the main thread, then waits on plugin.keyDeferred, which must be completed elsewhere.
 */
package com.zenmevan.nudgecore_v2

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GetAuthTokenBlock(
    private val key: String?,
    private val plugin: NudgecoreV2Plugin
) {
    suspend fun execute(): String {
        Log.d("NudgeV2Plugin", "Here, getAuthToken: $key")
        // Notify Flutter that native side needs a token
        val params = hashMapOf(
            "TYPE" to "CORE",
            "METHOD" to "nudge_refresh_token",
            "ACTION" to "SUCCESS",
            "KEY" to (key ?: "")
        )
        Log.d("NudgeV2Plugin", "params: $params")

        CoroutineScope(Dispatchers.Main).launch {
            plugin.channel.invokeMethod("nudge_auth_token", params)
        }
        // If keyDeferred is already completed, its earlier value is returned at once.
        return plugin.keyDeferred.await()
    }
}
