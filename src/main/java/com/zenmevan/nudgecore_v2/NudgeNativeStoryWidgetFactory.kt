/*
 * Creates one NudgeNativeStoryView for each story platform view Flutter requests, decoding
 * creation arguments with the standard codec. Each view gets a new MethodChannel named
 * coreAppComponent on the shared messenger, and the context passed to create.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NudgeNativeStoryWidgetFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val channel = MethodChannel(messenger, "coreAppComponent");


        return NudgeNativeStoryView(context, channel, id, args)
    }
}
