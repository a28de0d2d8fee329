package com.zenmevan.nudgecorev2.support

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.core.configData
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.server.NudgeServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** A host screen with a few views tagged by name, as a host app's would be. */
class TestHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NudgeCore)
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            id = 0x7f0a9001
            addView(TextView(context).apply { id = 0x7f0a9002; tag = "home_title"; text = "Home" })
            addView(Button(context).apply { id = 0x7f0a9003; tag = "buy_button"; text = "Buy" })
            addView(FrameLayout(context).apply { id = 0x7f0a9004; tag = "offer_slot" }, LinearLayout.LayoutParams(-1, 300))
        })
    }
}

/** Every event the SDK sends to the host's listeners. */
class EventRecorder : NudgeGlobalCallback {
    val events = CopyOnWriteArrayList<NudgeCallback>()
    override fun onEvent(event: NudgeCallback) {
        events.add(event)
    }

    fun actions(): List<String> = events.map { it.javaClass.getMethod("getAction").invoke(it) as String }
}

/**
 * Starts the SDK as a host does (NudgeCore with the Application, then an activity), against the server
 * stand-in on 127.0.0.1 that loads the given campaign data file. Static SDK state lives per test JVM
 * (surefire forks one per class), so a class shares one server and one SDK.
 */
object SdkTestSupport {
    val server = NudgeServer()
    val recorder = EventRecorder()
    private var started = false
    private var lastApp: Application? = null

    fun dataFile(name: String = "campaigns.json") = File("stubs/server-data/$name")

    fun start(data: File = dataFile()): TestHostActivity {
        if (!started) {
            val url = server.start(0, data)
            NudgeSessionData.baseUrl = url
            NudgeSessionData.globalUrl = url
            NudgeGlobalCallbackManager.registerListener(recorder)
            started = true
        }
        val app = RuntimeEnvironment.getApplication() as Application
        // each test's new Application stands for a new process, where the SDK registers its capture again
        if (app !== lastApp) configData.capturingLifecycle = false
        lastApp = app
        NudgeCore.initialize(app, "test-key", true, region = Region.IN)
        val activity = Robolectric.buildActivity(TestHostActivity::class.java).setup().get()
        waitUntil { FontRepository.getInstance()?.getCustomApiConfigs() != null }
        return activity
    }

    /**
     * Runs the main looper and lets the IO threads work until the condition holds. With [clockStepMs] the
     * main looper's clock keeps pace with real time, so coroutine delays on Main fire too.
     */
    fun waitUntil(timeoutMs: Long = 20_000, clockStepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(clockStepMs)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in $timeoutMs ms")
    }

    /** Lets queued work (main looper and IO) run for a while, for checks that something did not happen. */
    fun settle(ms: Long = 500, clockStepMs: Long = 0) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle(clockStepMs)
            Thread.sleep(20)
        }
    }

    private fun idle(clockStepMs: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        if (clockStepMs > 0) looper.idleFor(Duration.ofMillis(clockStepMs)) else looper.idle()
    }

    fun body(json: String) = JSONObject(json)
}
