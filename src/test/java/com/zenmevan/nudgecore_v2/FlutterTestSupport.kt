package com.zenmevan.nudgecore_v2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.zenmevan.example.host.ExampleEngine
import com.zenmevan.example.host.HostActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.server.NudgeServer
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Flutter's side of one method call: the plugin's answer. */
class Answer : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        value = errorMessage
        done = true
    }

    override fun notImplemented() {
        code = "NOT_IMPLEMENTED"
        done = true
    }
}

/**
 * The plugin as a Flutter app has it: the example's engine on the example's host activity and Application
 * (run the tests with @Config(application = ExampleApp::class)), the server stand-in behind the SDK. Each test
 * gets a new activity and engine and calls nudge_initialise; the SDK and the server live for the test JVM.
 */
object FlutterTestSupport {
    val server = NudgeServer()
    lateinit var engine: ExampleEngine
    lateinit var activity: HostActivity
    /** The engine of the first nudge_initialise, which started the SDK. */
    lateinit var first: ExampleEngine

    /** [flutter] plays Flutter's part for what the plugin sends (e.g. answering a token request). */
    fun start(data: File = File("src/test/resources/campaigns/flutter.json"), flutter: (ExampleEngine, ExampleEngine.Sent) -> Unit = { _, _ -> }): ExampleEngine {
        if (!::first.isInitialized) {
            val url = server.start(0, data)
            NudgeSessionData.baseUrl = url
            NudgeSessionData.globalUrl = url
        }
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        lateinit var e: ExampleEngine
        e = ExampleEngine(activity) { flutter(e, it) }
        engine = e.also { it.attach() }
        if (!::first.isInitialized) first = e
        call("nudge_initialise", """{"apiKey": "flutter-key", "debugMode": true}""")
        waitUntil { FontRepository.getInstance()?.getCustomApiConfigs() != null }
        return e
    }

    /** Runs the main looper, its clock keeping pace with real time (coroutine delays on Main), and lets IO work until [condition]. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = SdkTestSupport.waitUntil(timeoutMs, 20, condition)

    /** Lets queued work run for a while, for checks that something did not happen. */
    fun settle(ms: Long = 500) = SdkTestSupport.settle(ms, 20)

    fun call(method: String, args: String? = null) = Answer().also { engine.call(method, args, it) }

    /** Calls and waits for the plugin's answer. */
    fun answer(method: String, args: String? = null) = call(method, args).also { a -> waitUntil { a.done } }

    /** The nudge_callback payloads Flutter got with this ACTION. */
    fun callbacks(action: String, e: ExampleEngine = engine) = e.sent("nudge_callback").map { it as Map<*, *> }.filter { it["ACTION"] == action }

    /** Every shown view of every window (activity, dialogs, popups). */
    fun all(): List<View> = WindowManagerGlobal.getInstance().windowViews.flatMap { tree(it) }.filter { it.isShown }

    private fun tree(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view whose text is [text], topmost window first. */
    fun shown(text: String): View? = all().lastOrNull { (it as? TextView)?.text?.toString() == text }

    /** Clicks the view with this text, or its nearest clickable parent, as a finger would. */
    fun tap(text: String) {
        val view = shown(text) ?: throw AssertionError("nothing shows $text")
        assertTrue((generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick())
    }

    /** Identifies [extId] through the plugin and waits until Flutter hears it succeeded. */
    fun identify(extId: String, args: String = "") {
        answer("nudge_user_identify", """{"externalId": "$extId"$args}""")
        waitUntil { callbacks("NUDGE_USER_IDENTIFIER_SUCCESS").any { ((it["DATA"] as Map<*, *>)["user_details"] as Map<*, *>)["external_id"] == extId } }
    }
}
