/*
 * Passes string parameters to the Dart side as a nudge_refresh_token call on the plugin channel.
 */
package com.zenmevan.nudgecore_v2

import java.util.HashMap

internal class RefreshTokenBlock(
    private val plugin: NudgecoreV2Plugin,
    private val params: HashMap<String, String>
) {
    suspend fun execute() {
        plugin.channel.invokeMethod("nudge_refresh_token", params)
    }
}
