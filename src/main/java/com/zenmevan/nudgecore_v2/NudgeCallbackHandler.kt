/*
 * Receives NudgeCore events from NudgeGlobalCallbackManager after initialize registers this
 * object. It moves each event onto the main thread and sends it to a handler chosen by event
 * subtype. Those handlers turn payloads into maps and hand them to sendFlutterEvent, which calls
 * the callback given to initialize. Core and UI events are wrapped with TYPE, METHOD, ACTION and
 * DATA keys. Internal events are routed by action string, and some of them get display metrics
 * from the stored context. Every outgoing map first passes through makeFlutterCompatibleMap, which
 * recursively converts JSON values, maps and lists and stringifies unknown types.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.Log
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeStoriesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles callbacks from NudgeCore and forwards them to Flutter
 */
object NudgeCallbackHandler : NudgeGlobalCallback {

    private var callbackChannel: MethodChannel? = null
    private var context: Context? = null
    private var dataChannel: BasicMessageChannel<Any>? = null
    /**
     * Receives every outgoing event; while it is null, sendFlutterEvent drops events without
     * error.
     */
    private var sendFlutterEventCallback: ((String, HashMap<String, Any?>) -> Unit)? = null
    private val callbackChannelSet = mutableSetOf<MethodChannel>()

    /**
     * Initialize the callback handler with context and callback
     */
    fun initialize(context: Context, sendFlutterEventCallback: (String, HashMap<String, Any?>) -> Unit) {
        // Both fields are assigned before registering the listener, so any event dispatched after
        // registration sees them; the display-metric handlers skip their work while context is
        // null.
        this.context = context
        this.sendFlutterEventCallback = sendFlutterEventCallback
        
        // Register this handler with NudgeGlobalCallbackManager
        NudgeGlobalCallbackManager.registerListener(this)
        
        Log.d("NudgeCallbackHandler", "NudgeCallbackHandler initialized with context and channel")
    }

    /**
     * Clean up the callback handler
     */
    fun cleanup() {
        // Unregistering stops new events, but coroutines already launched by onEvent can still run
        // afterwards and will find context null.
        NudgeGlobalCallbackManager.unregisterListener(this)
        context = null
        callbackChannel = null
        callbackChannelSet.clear()
        
        Log.d("NudgeCallbackHandler", "NudgeCallbackHandler cleaned up")
    }

    /**
     * Implement NudgeGlobalCallback interface
     */
    override fun onEvent(event: NudgeCallback) {
        Log.d("NudgeCallbackHandler", "onEvent: $event")
        // A new coroutine on the main dispatcher is started for each event, so the handler work
        // runs on the main thread rather than on the caller's thread.
        CoroutineScope(Dispatchers.Main).launch {
            // This when is a statement, so an event of any other NudgeCallback subtype is silently
            // ignored.
            when (event) {
                is NudgeInternalCallback -> handleInternalCallback(event)
                is NudgeCoreCallback -> handleCoreCallback(event)
                is NudgeStoriesCallback -> handleStoriesCallback(event)
                is NudgeUICallback -> handleUICallback(event)
            }
        }
    }

    /**
     * Stories events are only logged and never forwarded.
     */
    private fun handleStoriesCallback(event: NudgeStoriesCallback) {
        Log.d("NudgeCallbackHandler", "handleStoriesCallback: ${event.action}, ${event.data}")
    }

    private fun handleUICallback(event: NudgeUICallback) {
        Log.d("NudgeCallbackHandler", "handleUICallback: ${event.action}, ${event.data}")
        // UI events go out under method nudge_callback, with TYPE set to UI and the event's own
        // action and data.
        sendUICallback("nudge_callback", event.action, event.data)
    }

    private fun handleInternalCallback(event: NudgeInternalCallback) {
        Log.d("NudgeCallbackHandler", "handleInternalCallback: ${event.action}, ${event.data}")
        
        // The three action checks compare against different strings, so a single event runs at
        // most one branch.
        if (event.action == "INTERNAL") {
            Log.d("NudgeCallbackHandler", "INTERNAL CALLBACK FOR FLUTTER")
            val data = event.data as HashMap<String, Any?>
            sendFlutterEvent("onInternalCallback", data)
        }
        
        if (event.action == "NUDGE_STORY_VISIBLE") {
            Log.d("NudgeCallbackHandler", "NUDGE_STORY_VISIBLE CALLBACK FOR FLUTTER")
            val data = event.data as HashMap<String, Any?>
            val outMetrics: DisplayMetrics? = context?.resources?.displayMetrics
            // Without a context, the elvis return exits handleInternalCallback and nothing is
            // sent; otherwise HEIGHT must be an Int, and for example 840 at density 2.625 becomes
            // 320.0 in the same map that is sent.
            val density: Double = outMetrics?.density?.toDouble() ?: return
            // Convert the reported pixel height to logical pixels for Flutter
            data["HEIGHT"] = (data["HEIGHT"] as Int).toDouble() / density
            sendFlutterEvent("nudge_story_visible", data)
        }

        // FT payloads are routed by their 1_TO_3 value; a payload that is not a HashMap, or an
        // unrecognised value, sends nothing.
        if (event.action == "FT") {
            val dataMap = event.data as? HashMap<String, Any?>
            dataMap?.let { data ->
                when (data["1_TO_3"]) {
                    "capture_component" -> handleCaptureComponent()
                    "capture_target" -> handleCaptureTarget(data)
                    "callbacks" -> handleCallbacks()
                }
            }
        }
    }

    private fun handleCaptureComponent() {
        Log.d("NudgeCallbackHandler", "handleCaptureComponent")
        context?.let { ctx ->
            val params = createCaptureComponentParams(ctx)
            Log.d("NudgeCallbackHandler", "handleCaptureComponent: $params")
            sendFlutterEvent("capture_all_component_details", params)
        }
    }

    private fun handleCaptureTarget(dataMap: HashMap<String, Any?>) {
        context?.let { ctx ->
            val params = createCaptureTargetParams(ctx, dataMap)
            sendFlutterEvent("capture_target_details", params)
        }
    }

    /**
     * Sends the display density under the key TYPE with method captureTarget, for example 3.0 on a
     * density-3 screen.
     */
    private fun handleCallbacks() {
        context?.let { ctx ->
            val displayMetrics = ctx.resources.displayMetrics
            val map = hashMapOf<String, Any?>("TYPE" to displayMetrics.density.toDouble())
            sendFlutterEvent("captureTarget", map)
        }
    }

    private fun handleCoreCallback(event: NudgeCoreCallback) {
        Log.d("NudgeCallbackHandler", "handleCoreCallback: ${event.action}, ${event.data}")
        
        // Only these four NCM actions are forwarded, each using its own name as ACTION; any other
        // core action is dropped.
        when (event.action) {
            NCM.NUDGE_INITIALISED.name -> {
                sendCoreEvent("nudge_callback", "NUDGE_INITIALISED", event.data)
            }
            NCM.NUDGE_USER_IDENTIFIER_SUCCESS.name -> {
                sendCoreEvent("nudge_callback", "NUDGE_USER_IDENTIFIER_SUCCESS", event.data)
            }
            NCM.NUDGE_USER_IDENTIFIER_FAILURE.name -> {
                sendCoreEvent("nudge_callback", "NUDGE_USER_IDENTIFIER_FAILURE", event.data)
            }
            NCM.NUDGE_TRACK_EVENT.name -> {
                sendCoreEvent("nudge_callback", "NUDGE_TRACK_EVENT", event.data)
            }
        }
    }

    /**
     * The scale factors divide fixed constants by the current pixel size, so a 1080x2400 screen
     * gives SCALE_X 720/1080 ≈ 0.667 and SCALE_Y 1600/2400 ≈ 0.667; DPR is the raw float density.
     */
    private fun createCaptureComponentParams(context: Context): HashMap<String, Any?> {
        val displayMetrics = context.resources.displayMetrics
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        val density = displayMetrics.density
        val displayMetricsSystem = Resources.getSystem().displayMetrics
        
        Log.d("NudgeCallbackHandler", "createCaptureComponentParams: $height, $width, $density")
        
        return hashMapOf(
            "1_TO_3" to "CAPTURE_COMPONENTS",
            "SCALE_X" to 720.0 / width,
            "SCALE_Y" to 1600.0 / height,
            "DPR" to density
        )
    }

    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT must be Ints, and an absent LABEL becomes the string "null";
     * a cast failure or a failed status-bar dimension lookup is caught.
     */
    private fun createCaptureTargetParams(context: Context, dataMap: HashMap<String, Any?>): HashMap<String, Any?> {
        try {
            val resources = context.resources
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

            val screenWidth = dataMap["SCREEN_WIDTH"] as Int
            val screenHeight = dataMap["SCREEN_HEIGHT"] as Int

            val statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)

            return hashMapOf(
                "1_TO_3" to "CAPTURE_COMPONENT",
                "SCREEN_WIDTH" to screenWidth,
                "SCREEN_HEIGHT" to screenHeight,
                "STATUS_BAR_HEIGHT" to statusBarHeight,
                "LABEL" to dataMap["LABEL"].toString()
            )
        } catch (e: Exception) {
            Log.e("NudgeCallbackHandler", "createCaptureTargetParams: $e")
        }
        // Reached only after an exception, and the empty map is still sent by handleCaptureTarget.
        return hashMapOf()
    }

    private fun sendUICallback(method: String, action: String, data: Any?) {
        val params = hashMapOf<String, Any?>(
            "TYPE" to "UI",
            "METHOD" to method,
            "ACTION" to action,
            "DATA" to data
        )
        sendFlutterEvent(method, params)
    }

    private fun sendCoreEvent(method: String, action: String, data: Any?) {
        val params = hashMapOf<String, Any?>(
            "TYPE" to "CORE",
            "METHOD" to method,
            "ACTION" to action,
            "DATA" to data
        )
        Log.d("NudgeCallbackHandler", "sendCoreEvent: $method, $params")
        sendFlutterEvent(method, params)
    }

    /**
     * Every outgoing event passes through here, so all maps are converted before they reach the
     * initialize callback.
     */
    private fun sendFlutterEvent(method: String, params: HashMap<String, Any?>) {
        Log.d("NudgeCallbackHandler", "sendFlutterEvent: $method, $params")
        val flutterCompatibleParams = makeFlutterCompatibleMap(params)
        // The cast holds because makeFlutterCompatibleMap always returns a LinkedHashMap, which is
        // a HashMap subclass.
        sendFlutterEventCallback?.invoke(method, flutterCompatibleParams as HashMap<String, Any?>)
    }

    /**
     * Entries whose key is not a String are dropped, and nested JSON, maps and lists are converted
     * recursively; an exception anywhere discards the whole map and yields an empty one.
     */
    private fun makeFlutterCompatibleMap(input: Map<*, *>): Map<String, Any?> {
        return try {
            input.mapNotNull { (key, value) ->
                if (key !is String) null
                else key to when (value) {
                    is org.json.JSONObject -> makeFlutterCompatibleMap(jsonToMap(value))
                    is org.json.JSONArray -> jsonToList(value).map { makeFlutterCompatibleValue(it) }
                    is Map<*, *> -> makeFlutterCompatibleMap(value)
                    is List<*> -> value.map { makeFlutterCompatibleValue(it) }
                    else -> makeFlutterCompatibleValue(value)
                }
            }.toMap(LinkedHashMap())
        } catch (e: Exception) {
            Log.e("NudgeCallbackHandler", "makeFlutterCompatibleMap: $e")
            LinkedHashMap()
        }
    }

    fun makeFlutterCompatibleValue(value: Any?): Any? {
        return try {
            when (value) {
                is org.json.JSONObject -> makeFlutterCompatibleMap(jsonToMap(value))
                is org.json.JSONArray -> jsonToList(value).map { makeFlutterCompatibleValue(it) }
                is Map<*, *> -> makeFlutterCompatibleMap(value)
                is List<*> -> value.map { makeFlutterCompatibleValue(it) }
                // Null and primitives pass through unchanged; any other type, such as an enum, is
                // replaced by its toString.
                null, is String, is Number, is Boolean -> value
                else -> value.toString() // fallback to string for unknown types
            }
        } catch (e: Exception) {
            Log.e("NudgeCallbackHandler", "makeFlutterCompatibleValue: $e")
            null
        }
    }

    /**
     * This is a shallow copy, so nested JSONObject or JSONArray values remain for
     * makeFlutterCompatibleValue to convert.
     */
    fun jsonToMap(jsonObject: org.json.JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        jsonObject.keys().forEach { key ->
            map[key] = jsonObject.get(key)
        }
        return map
    }

    fun jsonToList(jsonArray: org.json.JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonArray.get(i))
        }
        return list
    }

    /**
     * Builds a new HashMap holding the same entries; the values themselves are shared with the
     * input.
     */
    fun convertHashMapToWritableMap(map: HashMap<String, Any?>): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        map.forEach { (key, value) ->
            result[key] = value
        }
        return result
    }
}
