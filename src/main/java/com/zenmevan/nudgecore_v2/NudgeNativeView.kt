/*
 * Flutter platform view that wraps a NudgeNativeWidget. The label from the creation arguments
 * becomes the widget's viewId, which names its message channel and tags its component. The label
 * is then assigned to the widget's label property, which also sets targetLabel.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import android.util.Log
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class NudgeNativeView(
    private val context: Context,
    channel: MethodChannel,
    private val viewId: Int,
    private val args: Any?,
    private val binaryMessenger: BinaryMessenger
) : PlatformView {

    /**
     * args must be a Map with a String label entry, or this cast throws before init runs.
     */
    private val nudgeLabel = (args as Map<String, Any>)["label"] as String
    private val nudgeNativeWidget = NudgeNativeWidget(context, channel, nudgeLabel, binaryMessenger)

    init {
        val label = (args as Map<String, Any>)["label"] as? String
        Log.d("NudgeNativeView", "Label: $label")
        label?.let {
            nudgeNativeWidget.label = label
        } ?: run {
            Log.e("NudgeNativeView", "Label is null")
        }
    }

    override fun getView(): View {
        return nudgeNativeWidget
    }

    override fun dispose() {
    }
}
