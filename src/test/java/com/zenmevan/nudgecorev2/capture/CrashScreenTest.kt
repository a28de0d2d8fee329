/*
 * Checks how the crash handler separates SDK failures from host failures. An exception from SDK
 * code while a context is stored kills the process, exits with status 1 and starts the error
 * activity, which runs in a process of its own and shows the exception message; the host's handler
 * is not called. A throw whose stack holds only a host frame goes to the host handler and starts
 * nothing, and once the stored context is cleared an SDK throw also goes to the host handler. The
 * host handler is installed before the SDK starts.
 */
package com.zenmevan.nudgecorev2.capture

import android.os.Process
import android.widget.TextView
import com.zenmevan.nudgecorev2.core.ErrorActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import com.zenmevan.nudgecorev2.utility.ColorParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.security.Permission
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CrashScreenTest {
    @Test
    fun sdkCrashOpensTheErrorScreenAndEndsTheProcessAndHostCrashReachesTheHostHandler() {
        // Thread-safe list, since the handler runs on each crashing thread.
        val hostCaught = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> hostCaught.add(e) }
        SdkTestSupport.start()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // the crashed process must end (its main looper is dead): the exit is recorded instead of ending the test JVM
        val exits = CopyOnWriteArrayList<Int>()
        System.setSecurityManager(object : SecurityManager() {
            // Allows every other check so that only exits are trapped.
            override fun checkPermission(perm: Permission) {}
            // Throwing stops System.exit, so the test JVM keeps running once the status is
            // recorded.
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit $status") }
        })
        try {
            // An unparsable colour makes SDK code throw on a fresh thread; join waits until the
            // handler has finished on it.
            Thread { ColorParser.parseColor("not a colour") }.apply { start(); join() }
        } finally {
            // Restored in finally so the exit trap is removed even if starting or joining throws.
            System.setSecurityManager(null)
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(listOf(1), exits.toList())
        val intent = app.nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, intent.component?.className)
        // in a process of its own: the crashed one has no live main thread to start it in
        RuntimeEnvironment.getApplication().run { assertEquals("$packageName:nudge_error", packageManager.getActivityInfo(intent.component!!, 0).processName) }
        val screen = Robolectric.buildActivity(ErrorActivity::class.java, intent).setup().get()
        // The error screen's first content child is a TextView holding the colour failure's
        // message.
        assertEquals("Unknown color", (screen.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        assertEquals(0, hostCaught.size)

        // A stack of a single host frame marks the throw as the host's.
        val hostBug = IllegalStateException("host bug").apply { stackTrace = arrayOf(StackTraceElement("com.example.shop.CartActivity", "pay", "CartActivity.kt", 42)) }
        Thread { throw hostBug }.apply { start(); join() }
        waitUntil { hostCaught.isNotEmpty() }
        assertEquals(listOf<Throwable>(hostBug), hostCaught.toList())
        assertNull(app.nextStartedActivity)

        // with no stored context the SDK's crash goes on to the host handler
        NudgeSessionData.context = null
        // A stack naming an SDK class would open the error screen if a context were still stored.
        val sdkBug = IllegalStateException("sdk bug").apply { stackTrace = arrayOf(StackTraceElement("com.zenmevan.nudgecorev2.core.Nudge", "track", "Nudge.kt", 1)) }
        Thread { throw sdkBug }.apply { start(); join() }
        waitUntil { hostCaught.size == 2 }
        assertEquals(sdkBug, hostCaught.last())
    }
}
