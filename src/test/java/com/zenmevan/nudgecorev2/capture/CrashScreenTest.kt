package com.zenmevan.nudgecorev2.capture

import android.widget.TextView
import com.zenmevan.nudgecorev2.core.ErrorActivity
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import com.zenmevan.nudgecorev2.utility.ColorParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CrashScreenTest {
    @Test
    fun sdkCrashOpensTheErrorScreenAndHostCrashReachesTheHostHandler() {
        val hostCaught = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> hostCaught.add(e) }
        SdkTestSupport.start()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        Thread { ColorParser.parseColor("not a colour") }.apply { start(); join() }
        val intent = app.nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, intent.component?.className)
        // in a process of its own: the crashed one has no live main thread to start it in
        RuntimeEnvironment.getApplication().run { assertEquals("$packageName:nudge_error", packageManager.getActivityInfo(intent.component!!, 0).processName) }
        val screen = Robolectric.buildActivity(ErrorActivity::class.java, intent).setup().get()
        assertEquals("Unknown color", (screen.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        assertEquals(0, hostCaught.size)

        val hostBug = IllegalStateException("host bug").apply { stackTrace = arrayOf(StackTraceElement("com.example.shop.CartActivity", "pay", "CartActivity.kt", 42)) }
        Thread { throw hostBug }.apply { start(); join() }
        waitUntil { hostCaught.isNotEmpty() }
        assertEquals(listOf<Throwable>(hostBug), hostCaught.toList())
        assertNull(app.nextStartedActivity)
    }
}
