/*
 * Drives page capture through a Flutter host: a view deep link turns capture mode on, the capture
 * button sends a request over the engine's channel, and a faked engine reply listing components
 * leads to the tag dialog and a stored page. The checks are on what reaches the support server:
 * the tag, each component's geometry as the engine reported it, a screenshot upload keyed by the
 * page's asset, and the deep link's token as the authorization header on every pages call.
 */
package com.zenmevan.nudgecorev2.capture

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.zenmevan.example.host.ExampleApp
import com.zenmevan.nudgecore_v2.FlutterTestSupport
import com.zenmevan.nudgecore_v2.FlutterTestSupport.server
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp")
class CaptureFlutterTest {
    @Test
    fun deepLinkTurnsOnCaptureAndTheButtonAsksTheEngineForItsComponents() {
        val engine = FlutterTestSupport.start()
        val host = FlutterTestSupport.activity
        // The token segment of this link's path is the value later expected as the authorization
        // header on pages requests.
        engine.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://zenmevan.com/tok123/socket9")))
        val fab = host.window.decorView.findViewWithTag<View>("nudgeFab")
        assertTrue(fab.isShown)
        fab.performClick()
        waitUntil { engine.sent("capture_all_component_details").isNotEmpty() }
        // The request the button sent is a map; its "1_TO_3" entry must name the components
        // capture.
        assertEquals("CAPTURE_COMPONENTS", (engine.sent("capture_all_component_details").last() as Map<*, *>)["1_TO_3"])
        // The reported screen is 360 by 640, the same size the test's qualifiers give, so the page
        // is expected to hold these coordinates unchanged.
        engine.message("dataCallbackNudge", """{"message_type": "SEND_ALL_COMPONENTS", "data": {"components": [
            {"name": "promo_card", "id": "promo_card", "x": 16, "y": 240, "width": 328, "height": 120, "props": {}}],
            "ss_height": 640.0, "ss_width": 360.0}}""") {}
        waitUntil { FlutterTestSupport.shown("OK") != null }
        FlutterTestSupport.all().filterIsInstance<EditText>().single().setText("flutter_home")
        FlutterTestSupport.tap("OK")
        waitUntil { server.pages.isNotEmpty() }
        val page = server.pages.last()
        assertEquals("flutter_home", page.getString("tag"))
        val promo = page.getJSONArray("cmpts").getJSONObject(0)
        assertEquals(listOf("promo_card", 16, 240, 328, 120), listOf("id", "x", "y", "width", "height").map { promo.get(it) })
        assertTrue(server.uploads.containsKey(page.getString("asset")))
        assertTrue(server.calls.filter { it.path.startsWith("pages") }.all { it.headers["authorization"] == "tok123" })
    }
}
