/*
 * Flutter platform view that builds one NudgeNativeStoryWidget from the creation arguments.
 * getView returns that same widget on every call.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class NudgeNativeStoryView(
    private val context: Context,
    channel: MethodChannel,
    private val viewId: Int,
    private val args: Any?
) : PlatformView {

    private val nudgeNativeStoryWidget: NudgeNativeStoryWidget

    init {
        nudgeNativeStoryWidget  = NudgeNativeStoryWidget(context, channel, args)
    }


    override fun getView(): View {
        return nudgeNativeStoryWidget
    }

    /**
     * Nothing is released here when Flutter disposes the view.
     */
    override fun dispose() {}
}
