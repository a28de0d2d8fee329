/*
 * Sends any method name and data map to the Dart side over the plugin channel, unchanged.
 */
package com.zenmevan.nudgecore_v2

import java.util.HashMap

internal class NudgeCallbackBlock(
    private val plugin: NudgecoreV2Plugin,
    private val method: String,
    private val data: HashMap<String, Any>
) {
    suspend fun execute() {
        plugin.channel.invokeMethod(method, data)
    }
}
