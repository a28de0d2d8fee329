/*
 * Hosts a NudgeAppComponent inside a full-width frame and relays size information between Android
 * and Flutter. On construction it opens a BasicMessageChannel named nudge_ac_data_ followed by
 * viewId. The handler on that channel forwards incoming width and height to Flutter over the
 * method channel as nudge_ac_data. When a child is added, a layout listener waits for its first
 * non-zero size, converts it to dp and sends widget_ready on the same message channel. viewId goes
 * into every outgoing map as its tag, so Flutter can tell views apart.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec

class NudgeNativeWidget(
    private val context: Context,
    private val channel: MethodChannel,
    internal val viewId: String,
    private val binaryMessenger: BinaryMessenger,
) : FrameLayout(context) {

    /**
     * Setting label also updates targetLabel. Only the NudgeAppComponent child carries the tag, so
     * the component is found and rendered once.
     */
    var label: String? = null
        set(value) {
            field = value
            targetLabel = value
        }

    var targetLabel: String? = null
    var initialHeight: Int = 3
    var initialWidth: Int = 1080
    var delay: Long = 500
    var callbackChannel: BasicMessageChannel<Any>? = null


    /**
     * The message channel is opened before the component is added, so it already exists when the
     * child's layout listener sends widget_ready.
     */
    init {
        this.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        android.util.Log.d("NudgeWidget", "viewId: $viewId, channel: nudge_ac_data_$viewId")

        // Size reports from the Flutter side are forwarded over the method channel
        callbackChannel = BasicMessageChannel(
            binaryMessenger,
            "nudge_ac_data_${viewId}",
            StandardMessageCodec.INSTANCE
        ).apply {
            setMessageHandler { message, reply ->
                android.util.Log.d("NudgeWidget", "Received message: $message")
                if (message is Map<*, *>) {
                    // Width and height fall back to 0 when they are absent or not an Int. For
                    // example, a Dart double arrives as a Double and becomes 0, as does an integer
                    // too large for 32 bits, which arrives as a Long.
                    val width = message["width"] as? Int ?: 0
                    val height = message["height"] as? Int ?: 0
                    android.util.Log.d("NudgeWidget", "Width: $width, Height: $height")
                    sendSizeCallback(width, height)
                } else {
                    android.util.Log.e("NudgeWidget", "Invalid message format: $message")
                }
                // The reply is true whether or not the message was a map, so Flutter is not told
                // about a bad format.
                reply.reply(true)
            }
        }
        val nudgeAppComponent = NudgeAppComponent(context)
        nudgeAppComponent.tag = viewId
        this.addView(nudgeAppComponent)
    }

    private fun sendSizeCallback(width: Int, height: Int) {

        val paramsToSend = mapOf(
            "width" to width,
            "height" to height,
            "tag" to viewId
        )

        // Flutter receives width, height and tag on the method nudge_ac_data. No result callback
        // is passed, so the outcome is not checked.
        channel.invokeMethod("nudge_ac_data", paramsToSend)
        android.util.Log.d("NudgeWidget", "sent size callback with width: $width, height: $height")
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        android.util.Log.d("NudgeWidget", "onFinishInflate ${width}, height: ${height}")
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        child?.let {
            android.util.Log.d("NudgeWidget", "Child added: ${it.javaClass.simpleName}, tag: ${it.tag}")
            // Each added child gets a global layout listener. Layout passes in which the child
            // still has zero width or height are skipped without reporting.
            it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (it.width > 0 && it.height > 0) {
                        val width = pxToDp(it.width)
                        val height = pxToDp(it.height)
                        android.util.Log.d("NudgeWidget", "NudgeAppComponent dimensions: width = ${width}dp, height = ${height}dp")

                        val widthHeightMap = mapOf(
                            "method" to "widget_ready",
                            "width" to width,
                            "height" to height,
                            "tag" to viewId
                        )

                        android.util.Log.d("NudgeWidget", "Sending widget_ready with dimensions: $widthHeightMap")
                        callbackChannel?.send(widthHeightMap)

                        // Removing the listener after the first report means widget_ready is sent
                        // once per child, even if the child later changes size.
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    /**
     * Divides pixels by the system display density and truncates the result. For example, 1080 px
     * at density 2.75 gives 392.7, which is reported as 392 dp.
     */
    private fun pxToDp(px: Int): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (px / scale).toInt()
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
    }


    private fun updateChildrenCountAndSize() {
        android.util.Log.d("NudgeWidget", "Total children: ${childCount}")
        for (i in 0 until childCount) {
            val child = getChildAt(i)

        }
    }

}
