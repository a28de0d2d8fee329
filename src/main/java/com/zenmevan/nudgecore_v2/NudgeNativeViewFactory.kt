/*
 * Creates one NudgeNativeView for each nudge platform view Flutter requests. Each view gets a new
 * MethodChannel named coreAppComponentNudge, plus the messenger itself, which the widget uses to
 * open its own per-view message channel.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NudgeNativeViewFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val channel = MethodChannel(messenger, "coreAppComponentNudge");


        return NudgeNativeView(context, channel, viewId, args, messenger)
    }
}
