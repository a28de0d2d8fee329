/*
 * Exercises the native capture button: a tap waits out a delay and opens a tag dialog, and a
 * submitted tag yields one stored page with its components, their on-screen bounds and a
 * screenshot the size of the decor view. The second test walks the ways a capture ends with no
 * page: an empty tag, an upload to a base URL that cannot be reached, and a long press whose
 * confirm turns capture off and removes the button. A failed upload must not start the error
 * screen. Both tests measure success by the support server's pages count.
 */
package com.zenmevan.nudgecorev2.capture

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zenmevan.nudgecorev2.core.ErrorActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Page-capture mode as a dashboard user drives it on the host screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CaptureTest {
    private val server = SdkTestSupport.server

    /**
     * Returns null once capture mode is off, since the button is found only by its tag in the
     * decor view.
     */
    private fun fab(host: android.app.Activity): View? = host.window.decorView.findViewWithTag("nudgeFab")

    /** Taps the capture button and waits for the dialog that asks for the page tag. */
    private fun capture(host: android.app.Activity): AlertDialog {
        // Kept so the wait below accepts only a dialog newer than any left by an earlier capture.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        fab(host)!!.performClick()
        // Advances the main looper's clock by 600 ms so work the click scheduled for later runs
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.submit(tag: String) {
        // Depth-first search for the first EditText, so the test does not depend on the dialog's
        // layout.
        fun input(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }
        input(window!!.decorView)!!.setText(tag)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun captureButtonUploadsTheScreenAndStoresThePageWithItsComponentsAndTag() {
        NudgeSessionData.enableScreenshot = true
        val host = SdkTestSupport.start()
        assertTrue(fab(host)!!.isShown)
        capture(host).submit("home")
        waitUntil { server.pages.isNotEmpty() }
        val page = server.pages.last()
        assertEquals("home", page.getString("tag"))
        // Components keyed by id, so the key-set check below compares ids only.
        val cmpts = page.getJSONArray("cmpts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.associateBy { it.getString("id") }
        assertEquals(setOf("home_title", "buy_button", "offer_slot"), cmpts.keys)
        val buy = host.window.decorView.findViewWithTag<View>("buy_button")
        // Screen coordinates, the same frame the stored x and y are compared in.
        val at = IntArray(2).also { buy.getLocationOnScreen(it) }
        assertEquals(listOf(at[0], at[1], buy.width, buy.height), cmpts.getValue("buy_button").let { c -> listOf("x", "y", "width", "height").map { c.getInt(it) } })
        // The upload is found by the page's asset key and decoded so its pixel size can be
        // compared with the decor view.
        val image = server.uploads.getValue(page.getString("asset")).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(host.window.decorView.width to host.window.decorView.height, image.width to image.height)
    }

    @Test
    fun emptyTagFailedUploadAndLongPressEachStopWithoutAPageOrCrash() {
        NudgeSessionData.enableScreenshot = true
        val host = SdkTestSupport.start()
        // Baseline count; each of the three paths below must leave it unchanged.
        val pages = server.pages.size
        capture(host).submit("")
        SdkTestSupport.settle()
        assertEquals(pages, server.pages.size)

        val url = NudgeSessionData.globalUrl
        // Requests go to a local port with nothing listening, so the upload fails; the saved URL
        // is put back before asserting.
        NudgeSessionData.globalUrl = "http://127.0.0.1:1/"
        fab(host)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        SdkTestSupport.settle(1500)
        NudgeSessionData.globalUrl = url
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The upload failure must be handled inside the SDK and not reach the crash screen.
        assertFalse(started?.component?.className == ErrorActivity::class.java.name)
        assertEquals(pages, server.pages.size)

        fab(host)!!.performLongClick()
        // Confirms the dialog the long press opens; after the looper idles, capture is off and the
        // button is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NudgeSessionData.enableScreenshot)
        assertNull(fab(host))
    }
}
