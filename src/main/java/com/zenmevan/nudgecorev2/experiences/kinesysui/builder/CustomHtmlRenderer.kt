/*
 * Renders a component whose props carry raw HTML. It first checks that a WebView can be created at
 * all, then builds a CustomHtmlView and loads the HTML into its WebView with JavaScript on.
 * Touches are passed on to performClick, and the view is added to the parent container. Five
 * seconds later a fixed JSON payload is passed to the page function receiveDataFromAndroid. The
 * pending id is removed either inside the early return when WebView creation fails or after the
 * outer try block.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.CustomHtmlView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONObject

internal class CustomHtmlRenderer(
    private val component: ContainerComponent,
    private val context: Context,
    private val container: ViewGroup,
    private val clickListener: View.OnClickListener?,
    private val enabled: Boolean,
    private val helper: KinesysUiBuilder,
) {
    /**
     * Calls performClick when the finger lifts and returns false, so the event is not consumed and
     * the WebView still does its own touch handling.
     */
    private fun performClickOnTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
        return false
    }

    companion object {
        /**
         * Sends a fixed object (a message, the current time in milliseconds and a nested user map)
         * by evaluating a call to receiveDataFromAndroid. The JSON is placed between single
         * quotes, so the page receives it as a string, and the null callback means no result comes
         * back.
         */
        fun sendDataToWebView(webView: WebView) {
            val jsonData = mapOf<String, Any>(
                "message" to "Hello from Android!",
                "timestamp" to System.currentTimeMillis(),
                "user" to mapOf<String, Any>(
                    "id" to 123,
                    "name" to "Jordan Sample"
                )
            )
            val jsonString = JSONObject(jsonData).toString()
            val jsCallback = "receiveDataFromAndroid('$jsonString')"
            webView.evaluateJavascript(jsCallback, null)
        }
    }

    fun render() {
        try {
            DebugLogger.debugLog("CHTML ID", component.id)

            // WebView check
            try {
                // This WebView is built only to see whether construction throws; if it does, the
                // component is dropped without building CustomHtmlView.
                WebView(context)
            } catch (e: Exception) {
                DebugLogger.logWithSentinel(
                    "KINESYS",
                    "WebView is not available on this device"
                )
                helper.removePending(component.id) // Remove from pending list even if failed
                return // Exit the rendering process if WebView is not available
            }

            val chtmlView = CustomHtmlView(context, component.props, container, clickListener, enabled)
            chtmlView.tag = "nudge_${component.id}"

            // linearContainer is the WebView inside CustomHtmlView, and the settings, content and
            // listeners below all apply to it.
            val webview = chtmlView.linearContainer
            webview.settings.javaScriptEnabled = true // Enable JavaScript

            // Load HTML content
            DebugLogger.debugLog("CustomHTML", component.props.customHtml)
            // A null base URL and history URL load the HTML exactly as given, decoded as UTF-8.
            webview.loadDataWithBaseURL(null, component.props.customHtml, "text/html", "UTF-8", null)
            webview.setOnTouchListener { v, event -> performClickOnTouch(v, event) }
            webview.setBackgroundColor(Color.TRANSPARENT)
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The payload goes out on a fixed 5000 ms delay, not on page load, so it relies on the
            // page having defined receiveDataFromAndroid by then.
            webview.postDelayed({
                sendDataToWebView(webview)
            }, 5000)
            container.addView(chtmlView)
            container.requestLayout()

        } catch (err: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(err, TextBuilders.startBuilder("CHTML Ui "))
            )
        }
        helper.removePending(component.id) // Remove the component from the pending list
    }

}
