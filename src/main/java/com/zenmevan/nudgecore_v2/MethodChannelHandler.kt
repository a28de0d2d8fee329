/*
 * Keeps one process-wide method channel, which Flutter plugin setup creates or replaces on each
 * attach.
 */
package com.zenmevan.nudgecore_v2

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

object MethodChannelHandler {
    public var channel: MethodChannel? = null
    public fun initialize(binding: FlutterPlugin.FlutterPluginBinding, channelName: String) {
        Log.d("NUDGE", "Calling MCHandler initialize")
        if (channel == null) {
            Log.d("NUDGE", "Channel NULL \u2013 creating new channel")
            channel = MethodChannel(binding.binaryMessenger, channelName)
        } else {
            Log.d("NUDGE", "Rebinding existing channel to new messenger")
            // The old channel's handler is cleared first so it stops receiving calls. The
            // replacement starts with no handler, so callers must register one after initialize.
            channel?.setMethodCallHandler(null)
            channel = MethodChannel(binding.binaryMessenger, channelName)
        }
    }
}
