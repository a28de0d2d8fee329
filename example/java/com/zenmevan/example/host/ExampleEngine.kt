package com.zenmevan.example.host

import android.app.Activity
import android.content.Intent
import android.view.View
import com.zenmevan.nudgecore_v2.NudgecoreV2Plugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The Flutter engine's part for the plugin: it attaches NudgecoreV2Plugin to a stand-in engine on an activity,
 * keeps the channels' handlers, platform view factories and new-intent listeners, and records (and hands to
 * [onSend]) every message the plugin sends to Flutter.
 */
class ExampleEngine(private val activity: Activity, private val onSend: (Sent) -> Unit = {}) {
    class Sent(val channel: String, val method: String?, val message: Any?)

    val sent = CopyOnWriteArrayList<Sent>()
    private val handlers = ConcurrentHashMap<String, Any>()
    private val factories = HashMap<String, PlatformViewFactory>()
    private val intentListeners = ArrayList<PluginRegistry.NewIntentListener>()
    val plugin = NudgecoreV2Plugin()

    private val messenger = object : BinaryMessenger {
        override fun setHandler(channel: String, handler: Any?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, method: String?, message: Any?) =
            Sent(channel, method, message).let { sent.add(it); onSend(it) }
    }

    private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext,
        FlutterEngine(FlutterRenderer(activity.findViewById(android.R.id.content))), messenger,
        PlatformViewRegistry { type, factory -> factories[type] = factory; true })

    fun attach() {
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override fun getActivity(): Activity = this@ExampleEngine.activity
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
                intentListeners.add(listener)
            }
        })
    }

    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    /** Flutter calls [method] on "coreServicesNudge" with [args] (a JSON text, as the codec decodes it). */
    fun call(method: String, args: String?, result: MethodChannel.Result) =
        (handlers["coreServicesNudge"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args?.let { parse(it) }), result)

    /** Flutter sends a JSON message on a BasicMessageChannel; false when nothing listens there. */
    fun message(channel: String, json: String, reply: (Any?) -> Unit): Boolean {
        @Suppress("UNCHECKED_CAST")
        val handler = handlers[channel] as? BasicMessageChannel.MessageHandler<Any?> ?: return false
        handler.onMessage(parse(json)) { reply(it) }
        return true
    }

    /** Flutter creates a platform view of [type]; null when no factory is registered for it. */
    fun view(type: String, json: String, id: Int): View? = factories[type]?.create(activity, id, parse(json))?.view

    /** The activity gets a new intent (e.g. a deep link). */
    fun newIntent(intent: Intent) = intentListeners.forEach { it.onNewIntent(intent) }

    /** Messages the plugin sent to Flutter as method [method]. */
    fun sent(method: String) = sent.filter { it.method == method }.map { it.message }

    companion object {
        /** JSON as Flutter's codec delivers it: HashMap, ArrayList, Integer/Long, Double, String, Boolean, null. */
        fun parse(json: String): Any? = plain(JSONTokener(json).nextValue())

        private fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = plain(v.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(plain(v.get(i))) }
            is Int, is Long, is Double, is String, is Boolean -> v
            is Number -> v.toDouble()
            else -> null
        }
    }
}
