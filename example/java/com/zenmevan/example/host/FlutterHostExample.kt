package com.zenmevan.example.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.server.NudgeServer
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host app for the plugin: it attaches NudgecoreV2Plugin to a stand-in engine (ExampleEngine) on a host
 * activity, with the server stand-in behind the SDK, then plays a calls file line by line and prints
 * each result, what the plugin sends to Flutter, the requests the server got, and every window on screen
 * (a view list, and a PNG per window under target/example/).
 * Run: mvn -B test -Dtest=FlutterHostExample -Dcalls=example/calls.txt -Dcampaigns=src/test/resources/campaigns/flutter.json
 * Lines: `method {json}`, `data [channel] {json}`, `view NudgeNativeView|NudgeStoryTrayView {json}`,
 * `tap <text|id|tag>`, `type <text>` (into the shown text field), `back`, `wait <ms>`, `url <uri>`, `# comment`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlutterHostExample {
    /**
     * Holds the window PNGs; run empties it first so only this run's captures remain.
     */
    private val out = File("target/example")
    /**
     * How many ShadowLog entries and server calls have already been printed; settle prints only
     * entries past these counts and then advances them.
     */
    private var logsSeen = 0
    private var requestsSeen = 0
    /** The activities the SDK started, created here as the system would. */
    private val started = mutableListOf<ActivityController<out Activity>>()
    /**
     * Set in run before any line is played; launch pauses and resumes it as the bottom activity
     * under those the SDK started.
     */
    private lateinit var host: ActivityController<HostActivity>

    @Test
    fun run() {
        // Each path comes from its system property, falling back to a default relative to the
        // working directory.
        val calls = File(System.getProperty("calls") ?: "example/calls.txt")
        val campaigns = File(System.getProperty("campaigns") ?: "src/test/resources/campaigns/flutter.json")
        out.mkdirs()
        // listFiles gives null when the directory could not be made, and then nothing is deleted.
        out.listFiles()?.forEach { it.delete() }
        val server = NudgeServer()
        val url = server.start(0, campaigns)
        NudgeSessionData.baseUrl = url
        NudgeSessionData.globalUrl = url
        say("server stand-in at $url with ${campaigns.path}; calls from ${calls.path}")

        // setup takes the activity through create, start and resume; this must happen first
        // because ExampleEngine looks up android.R.id.content as it is constructed.
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = host.get()
        val engine = ExampleEngine(activity) { say("  to flutter [${it.channel}] ${it.method ?: "message"}: ${it.message}") }
        engine.attach()
        // Settling once before the first step prints whatever the plugin posted, logged or
        // requested while attaching.
        settle(server)
        // Counts only played lines and numbers the PNGs; for example, the third played line writes
        // 03-window0.png.
        var step = 0
        try {
            for (raw in calls.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                step++
                say("\n== $step: $line")
                try {
                    play(line, activity, engine)
                } catch (e: Throwable) {
                    say("  host caught: $e")
                }
                settle(server)
                screen(step)
            }
        } finally {
            // Runs even if settle or screen throws, so the plugin is always detached and the
            // server stopped.
            engine.detach()
            server.stop()
        }
    }

    /**
     * Splits the line at its first space, with an empty rest when there is no space. The first
     * word picks the action; any other word is sent as a method call on "coreServicesNudge", with
     * rest as JSON arguments or null when empty.
     */
    private fun play(line: String, activity: HostActivity, engine: ExampleEngine) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "data" -> {
                // With no channel word, as in `data {"a":1}`, the channel defaults to
                // dataCallbackNudge; otherwise the first token names the channel, and the JSON
                // runs from the first brace.
                val channel = if (rest.startsWith("{")) "dataCallbackNudge" else rest.substringBefore(' ')
                if (!engine.message(channel, rest.substring(rest.indexOf('{'))) { say("  reply: $it") }) say("  no handler on $channel")
            }
            "view" -> {
                val type = rest.substringBefore(' ')
                // The view id is the screen's current child count. The host starts with three
                // children, so the first view gets id 3; missing JSON defaults to "{}".
                val view = engine.view(type, rest.substringAfter(' ', "{}"), activity.screen.childCount) ?: return say("  no view factory $type")
                activity.screen.addView(view)
            }
            "tap" -> {
                // Searches windows from the last (front) one backwards and takes the first shown
                // view whose text, id entry name or tag equals rest.
                val view = windows().reversed().firstNotNullOfOrNull { root -> all(root).firstOrNull { it.isShown && named(it, rest) } }
                    ?: return say("  nothing named $rest on screen")
                // Walks up the parents to the nearest clickable view, such as the container around
                // a label; if none is clickable, the view itself is clicked.
                val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view
                say("  tap ${describe(target)}: clicked=${target.performClick()}")
            }
            "type" -> (windows().reversed().firstNotNullOfOrNull { root -> all(root).firstOrNull { it.isShown && it is EditText } } as? EditText)
                ?.setText(rest) ?: say("  no text field on screen")
            "back" -> {
                // With no windows at all, back goes to the host activity.
                val top = windows().lastOrNull() ?: return activity.onBackPressed()
                // When an activity owns the front window, it gets onBackPressed; a dialog or popup
                // window instead receives a back key down and up, as from the device.
                val owner = (started.map { it.get() } + activity).firstOrNull { it.window.decorView === top }
                if (owner != null) owner.onBackPressed()
                else {
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                }
            }
            "wait" -> {
                // Advances real time and the looper clock together in 50 ms slices, so `wait 120`
                // runs 50, 50, then 20. The sleep lets background threads progress, while idleFor
                // runs main-thread work that falls due within each slice.
                var left = rest.toLong()
                while (left > 0) {
                    val ms = minOf(50L, left)
                    Thread.sleep(ms)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
                    left -= ms
                }
            }
            "url" -> engine.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            else -> engine.call(word, rest.ifEmpty { null }, object : MethodChannel.Result {
                // Each outcome of the method call is printed with the method name.
                override fun success(result: Any?) = say("  $word -> success: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = say("  $word -> error $errorCode: $errorMessage")
                override fun notImplemented() = say("  $word -> not implemented")
            })
        }
    }

    /**
     * Runs what is due on the main looper and plays the system's part for started activities, then prints the
     * SDK's warnings/errors and the server's new requests.
     */
    private fun settle(server: NudgeServer) {
        // Looper work and launch are wrapped so a crash in posted work is printed instead of
        // ending the run.
        try {
            shadowOf(Looper.getMainLooper()).idle()
            launch()
        } catch (e: Throwable) {
            say("  main looper threw: $e")
        }
        val logs = ShadowLog.getLogs()
        // Only WARN and above are printed. The letter indexes "VDIWEA" by priority minus 2, so
        // WARN (5) prints W and ERROR (6) prints E.
        for (log in logs.drop(logsSeen)) if (log.type >= Log.WARN) say("  log ${"VDIWEA"[log.type - 2]}/${log.tag}: ${log.msg}${log.throwable?.let { " ($it)" } ?: ""}")
        logsSeen = logs.size
        // Copied once, so the list that is printed and the size stored in requestsSeen agree.
        // Bodies are cut to 300 characters, and headers are limited to authorization and those
        // starting with x-.
        val calls = server.calls.toList()
        for (c in calls.drop(requestsSeen)) say("  server got ${c.method} /${c.path} ${c.body.take(300)} ${c.headers.filterKeys { it == "authorization" || it.startsWith("x-") }}")
        requestsSeen = calls.size
    }

    /**
     * Creates each activity started for this app (an intent for another app is only printed), pausing the one it covers,
     * and destroys those that finished, resuming the one below a finished top.
     */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Drains every intent started on the application, including those started by
            // activities this loop has just created.
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Only intents whose explicit component is in this app's package are created; implicit
            // intents and those for other packages give a null name and are only printed.
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            if (name == null) {
                say("  started $intent")
                continue
            }
            say("  starts $name")
            (started.lastOrNull() ?: host).pause()
            started += Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
            // Runs work posted by the new activity, which may start further activities for the
            // next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val finished = started.filter { it.get().isFinishing }
        val top = started.lastOrNull()
        // The front activity is paused and the one below it resumed only when the front itself
        // finished; finished activities further down are just removed.
        if (top in finished) top!!.pause()
        started.removeAll(finished)
        if (top in finished) (started.lastOrNull() ?: host).resume()
        for (controller in finished) {
            say("  ends ${controller.get().javaClass.name}")
            // stop and then destroy complete the lifecycle of each finished activity.
            controller.stop().destroy()
        }
    }

    /** Every window (activity, dialogs, popups) as a view list, and a PNG of each. */
    private fun screen(step: Int) {
        // Windows are numbered in WindowManagerGlobal order, which play treats as back to front.
        windows().forEachIndexed { i, root ->
            say("  window $i: ${(root.layoutParams as? WindowManager.LayoutParams)?.title} ${root.width}x${root.height}")
            fun list(v: View, depth: Int) {
                // A view that is invisible or gone is left out together with its whole subtree.
                if (v.visibility != View.VISIBLE) return
                say("    " + "  ".repeat(depth) + describe(v))
                if (v is ViewGroup) for (c in 0 until v.childCount) list(v.getChildAt(c), depth + 1)
            }
            list(root, 0)
            // A window with zero width or height, which is not yet laid out, gets no PNG, because
            // createBitmap rejects a zero size.
            if (root.width > 0 && root.height > 0) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // Step 3, window 1 gives 03-window1.png.
                FileOutputStream(File(out, "%02d-window%d.png".format(step, i))).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    /**
     * A copy, so later window changes do not affect a search or listing already under way.
     */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.toList()

    /**
     * A lazy depth-first, parent-first walk, so firstOrNull stops at the first match without
     * visiting the rest.
     */
    private fun all(v: View): Sequence<View> =
        sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { all(v.getChildAt(it)) } else emptySequence()

    private fun named(v: View, key: String) = (v as? TextView)?.text?.toString() == key || idName(v) == key || v.tag?.toString() == key

    /**
     * Ids with a zero top byte, such as those from generateViewId, have no resource entry and give
     * null, as do ids whose lookup fails.
     */
    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id ushr 24 == 0) null else try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { null }

    private fun describe(v: View): String {
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        // Adds the id entry name and a String tag when present; the HostActivity button prints as
        // Button tag=buy_button "Buy now" followed by its position and size.
        val name = idName(v)?.let { " #$it" }.orEmpty() + (v.tag as? String)?.let { " tag=$it" }.orEmpty()
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
        return "${v.javaClass.simpleName}$name$text [${at[0]},${at[1]} ${v.width}x${v.height}]"
    }

    /**
     * Locks and flushes, so each line comes out whole even when say is called from several
     * threads.
     */
    private fun say(text: String) = synchronized(this) { println(text); System.out.flush() }
}
