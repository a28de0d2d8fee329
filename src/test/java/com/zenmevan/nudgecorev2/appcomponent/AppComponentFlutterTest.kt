/*
 * Shows an app component inside a Flutter platform view. The test starts its own server with the
 * app-component campaigns, then initialises and identifies through the engine. It creates a
 * NudgeNativeView labelled home_offer before any campaign exists. It checks that the view first
 * reports itself hidden and then renders the banner once show_banner is tracked. It also checks
 * that the view sends widget_ready with its size in dp on its own channel and opens exactly once.
 */
package com.zenmevan.nudgecorev2.appcomponent

import android.content.res.Resources
import com.zenmevan.example.host.ExampleApp
import com.zenmevan.example.host.ExampleEngine
import com.zenmevan.example.host.HostActivity
import com.zenmevan.nudgecore_v2.Answer
import com.zenmevan.nudgecore_v2.FlutterTestSupport.callbacks
import com.zenmevan.nudgecore_v2.FlutterTestSupport.settle
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.server.NudgeServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp-xxhdpi")
class AppComponentFlutterTest {
    /** A Flutter app shows the NudgeNativeView before the campaign arrives: hidden at first, then rendered once and sized. */
    @Test
    fun flutterPlatformViewShowsTheComponentAndReportsItsSize() {
        val url = NudgeServer().start(0, File("src/test/resources/campaigns/appcomponent.json"))
        NudgeSessionData.baseUrl = url
        // Both URLs point at this test's server, so config, identify and track calls all reach it.
        NudgeSessionData.globalUrl = url
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val engine = ExampleEngine(activity).also { it.attach() }
        engine.call("nudge_initialise", """{"apiKey": "flutter-key"}""", Answer())
        waitUntil { FontRepository.getInstance()?.getCustomApiConfigs() != null }
        engine.call("nudge_user_identify", """{"externalId": "flutter-user"}""", Answer())
        // Waits for a stored uid, so the view and the track below run for an identified user.
        waitUntil { FontRepository.current()?.userDetails()?.uid != null }

        // The label becomes the tag that the component is found by below and the tag named in its
        // callbacks.
        val view = engine.view("NudgeNativeView", """{"label": "home_offer"}""", 1)!!
        activity.screen.addView(view)
        // With no campaign yet, the component reports NUDGE_EXPERIENCE_HIDDEN with its tag.
        waitUntil { callbacks("NUDGE_EXPERIENCE_HIDDEN", engine).any { it["DATA"] == mapOf("tag" to "home_offer") } }
        engine.call("nudge_track", """{"event": "show_banner"}""", Answer())
        // The component talks to Flutter on a channel named after its label.
        waitUntil { engine.sent.any { it.channel == "nudge_ac_data_home_offer" } }

        val component = view.findViewWithTag<NudgeAppComponent>("home_offer")
        assertEquals("""{"title":"Offer for cmp_banner","code":"WELCOME10"}""", texts(component).first())
        // Dividing the pixel size by the density and truncating gives the width and height that
        // widget_ready must carry.
        val dp = Resources.getSystem().displayMetrics.density
        assertEquals(mapOf("method" to "widget_ready", "width" to (component.width / dp).toInt(), "height" to (component.height / dp).toInt(), "tag" to "home_offer"),
            engine.sent.single { it.channel == "nudge_ac_data_home_offer" }.message)
        // Gives time for any further open callback, and the count must still be one.
        settle()
        assertEquals(1, callbacks("NUDGE_EXPERIENCE_OPEN", engine).count { (it["DATA"] as Map<*, *>)["COMPONENT_ID"] == "home_offer" })
    }
}
