/*
 * Drives the SDK through a Flutter host. An ExampleEngine attached to the test activity calls the
 * plugin's methods, and the SDK asks over the channel for a widget's on-screen bounds by label.
 * The test answers with a SEND_TARGET_DETAILS message whose bounds place the tooltip.
 */
package com.zenmevan.nudgecorev2.nudges

import com.zenmevan.example.host.ExampleEngine
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.bounds
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.shown
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.waitFor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NudgeFlutterTest {
    /**
     * A result that discards every reply, for calls whose outcome the tests don't check.
     */
    private val ignore = object : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    /**
     * Sends the labelled widget's bounds: x 40, y 200, 100 wide and 30 high.
     */
    private fun reply(label: String) = """{"message_type": "SEND_TARGET_DETAILS",
        "data": {"label": "$label", "x": 40.0, "y": 200.0, "width": 100.0, "height": 30.0}}"""

    private fun flutterHost() = ExampleEngine(NudgeScreen.start()).apply {
        attach()
        call("nudge_initialise", """{"apiKey": "test-key", "debugMode": true, "region": "IN"}""", ignore)
    }

    @Test
    fun aNudgeOnAFlutterWidgetAsksForItsBoundsAndShowsAtTheBoundsSentBack() {
        val engine = flutterHost()
        assertEquals(3, NudgeSessionData.platformEnum)
        engine.call("nudge_track", """{"event": "start_tour", "properties": {}}""", ignore)

        waitFor { engine.sent("capture_target_details").isNotEmpty() }
        val ask = engine.sent("capture_target_details").single() as Map<*, *>
        assertEquals("home_title", ask["LABEL"])
        assertEquals("CAPTURE_COMPONENT", ask["1_TO_3"])
        // Nothing shows until the bounds come back.
        assertEquals(null, shown("nudge_tip_text"))

        engine.message("dataCallbackNudge", reply("home_title")) {}
        waitFor { shown("nudge_tip_text") != null }
        val tip = bounds(shown("nudge_tip_text")!!.rootView)
        NudgeScreen.picture("flutter")
        // The tooltip's top is the reported bottom, 200 + 30 = 230. It spans the reported center
        // x, 40 + 100 / 2 = 90.
        assertEquals(230, tip.top)
        assertTrue(tip.left < 90 && 90 < tip.right)
    }

    @Test
    fun boundsSentAfterClearNudgesOrForAnUnknownMessageShowNothing() {
        val engine = flutterHost()
        engine.call("nudge_track", """{"event": "start_tour", "properties": {}}""", ignore)
        waitFor { engine.sent("capture_target_details").isNotEmpty() }
        // A message of unknown type is ignored, and bounds sent after clearNudges show nothing:
        // only the activity's window remains and the flow is free.
        engine.message("dataCallbackNudge", reply("home_title").replace("SEND_TARGET_DETAILS", "SEND_SOMETHING")) {}
        Nudge.getInstance().clearNudges()
        engine.message("dataCallbackNudge", reply("home_title")) {}
        NudgeScreen.idle()
        assertEquals(1, NudgeScreen.windows().size)
        assertFalse(NudgeSessionData.inAppNudgesFlow)
    }
}
