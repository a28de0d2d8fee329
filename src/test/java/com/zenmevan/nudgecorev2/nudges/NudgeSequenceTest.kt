/*
 * Walks the tour campaign through its three steps: tooltip, spotlight and coachmark. For each step
 * it checks the position against its target, the dim overlay's hole by drawn alpha, and the OPENED
 * and DISMISSED reports the fake server receives. It also covers the three ways the sequence ends
 * early, and the event, deep-link and URL buttons. Steps advance by clicking their next buttons.
 * The test waits for both the shown view and its server report before checking.
 */
package com.zenmevan.nudgecorev2.nudges

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.alphaAt
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.bounds
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.click
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.overlay
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.shown
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.waitFor
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.TestHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NudgeSequenceTest {
    private val server = SdkTestSupport.server

    /**
     * True once the server has an action event for this widget id and action, such as OPENED or
     * DISMISSED.
     */
    private fun reported(widget: String, action: String) =
        server.actionEvents.any { it.optString("widget_id") == widget && it.optString("action") == action }

    /**
     * Counts the SDK callbacks with this action that the recorder has seen.
     */
    private fun count(action: NCM) = SdkTestSupport.recorder.actions().count { it == action.name }

    private fun target(host: TestHostActivity, tag: String) = host.window.decorView.findViewWithTag<View>(tag)

    @Test
    fun tooltipSpotlightAndCoachmarkShowOneAfterAnotherAtTheirTargets() {
        val host = NudgeScreen.start()
        Nudge.getInstance().track("start_tour")

        waitFor { shown("nudge_tip_text") != null && reported("n_tip", "OPENED") }
        val title = bounds(target(host, "home_title"))
        val tip = bounds(shown("nudge_tip_text")!!.rootView)
        NudgeScreen.picture("tooltip")
        // The tooltip window starts right at the title's bottom and spans its center.
        assertEquals(title.bottom, tip.top)
        assertTrue(tip.left < title.centerX() && title.centerX() < tip.right)
        assertEquals(1, (shown("nudge_tip_text") as TextView).lineCount)
        val tipSize = (shown("nudge_tip_text") as TextView).textSize
        val dim = overlay(host, "SpotlightOverlayView")!!
        // The dim overlay is clear (alpha 0) over the target and 102 of 255 elsewhere.
        assertEquals(0, alphaAt(dim, title.centerX(), title.centerY()))
        assertEquals(102, alphaAt(dim, 5, title.bottom + 100))
        click("nudge_tip_next")

        waitFor { shown("nudge_spot_text") != null && reported("n_spot", "OPENED") }
        // The tooltip's overlay is removed before the spotlight shows.
        assertEquals(null, overlay(host, "SpotlightOverlayView"))
        // both in the campaign's design size, 14 there
        assertEquals(tipSize, (shown("nudge_spot_text") as TextView).textSize)
        val buy = bounds(target(host, "buy_button"))
        val spot = bounds(shown("nudge_spot_text")!!.rootView)
        NudgeScreen.picture("spotlight")
        // The spotlight text centers on the button within 1 px and sits below it. The spotlight's
        // own view draws alpha 153 away from the hole.
        assertEquals(buy.centerX().toFloat(), spot.centerX().toFloat(), 1f)
        assertTrue(spot.top > buy.bottom)
        val spotlight = overlay(host, "SpotlightView")!!
        assertEquals(0, alphaAt(spotlight, buy.centerX(), buy.centerY()))
        assertEquals(153, alphaAt(spotlight, 5, buy.bottom + 150))
        click("nudge_spot_next")

        waitFor { shown("nudge_coach_text") != null && reported("n_coach", "OPENED") }
        val slot = bounds(target(host, "offer_slot"))
        val coach = bounds(shown("nudge_coach_text")!!.rootView)
        NudgeScreen.picture("coachmark")
        assertEquals(slot.centerX().toFloat(), coach.centerX().toFloat(), 1f)
        // The coachmark centers on the slot on both axes within 1 px. Its rings view is clear at
        // the slot and drawn at (5, 60).
        assertEquals(slot.centerY().toFloat(), coach.centerY().toFloat(), 1f)
        val rings = overlay(host, "CoachmarkView")!!
        assertEquals(0, alphaAt(rings, slot.centerX(), slot.centerY()))
        assertTrue(alphaAt(rings, 5, 60) > 0)
        click("nudge_coach_close")

        waitFor { reported("coach_close", "DISMISSED") && NudgeScreen.windows().size == 1 }
        // There are three opens but one dismiss: moving on with the next buttons is not counted as
        // a dismiss, only the final close is.
        assertEquals(3, count(NCM.NUDGE_EXPERIENCE_OPEN))
        assertEquals(1, count(NCM.NUDGE_EXPERIENCE_DISMISS))
        assertEquals(null, overlay(host, "CoachmarkView"))
        // each CTA click names the campaign by its s_title, as OPEN and DISMISS do, and the display by the root's name
        assertEquals(List(3) { "Home tour/Tour" }, SdkTestSupport.recorder.events.filterIsInstance<NudgeUICallback>()
            .filter { it.action == NCM.NUDGE_COMPONENT_CTA_CLICK.name }.takeLast(3).map { "${it.data!!["CAMPAIGN_NAME"]}/${it.data!!["DISPLAY_NAME"]}" })
    }

    @Test
    fun aTapOutsideTheTargetLeavingOrClearNudgesEndsTheSequence() {
        val host = NudgeScreen.start()
        val before = count(NCM.NUDGE_EXPERIENCE_DISMISS)
        // True when exactly n dismisses have been added since the start, only the activity's
        // window remains and the flow is free.
        fun ended(n: Int) = count(NCM.NUDGE_EXPERIENCE_DISMISS) == before + n && NudgeScreen.windows().size == 1 &&
            !NudgeSessionData.inAppNudgesFlow

        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        // A down event outside the target, at (5, 300), ends the tour.
        overlay(host, "SpotlightOverlayView")!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 300f, 0))
        waitFor { ended(1) && overlay(host, "SpotlightOverlayView") == null }

        // The tooltip's dismiss freed the flow, so the tour starts again; then the spotlight's target goes.
        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        click("nudge_tip_next")
        waitFor { shown("nudge_spot_text") != null }
        target(host, "buy_button").let { (it.parent as ViewGroup).removeView(it) }
        waitFor { ended(2) && overlay(host, "SpotlightView") == null }

        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        // clearNudges while the tooltip shows is the third ending.
        Nudge.getInstance().clearNudges()
        waitFor { ended(3) }
        NudgeScreen.idle()
        assertEquals(1, NudgeScreen.windows().size)
        // n_tip was dismissed twice, by the outside tap and by clearNudges. The spotlight's end
        // through its missing target is reported too.
        assertEquals(2, server.actionEvents.count { it.optString("widget_id") == "n_tip" && it.optString("action") == "DISMISSED" })
        assertTrue(reported("n_spot", "DISMISSED"))
    }

    @Test
    fun eventDeepLinkAndUrlButtonsDoWhatTheySay() {
        val host = NudgeScreen.start()
        Nudge.getInstance().track("show_links")
        waitFor { shown("nudge_l_event") != null }
        click("nudge_l_event")
        waitFor { server.events.any { it.optString("name") == "links_event" } && reported("l_event", "CTA_CLICKED") }

        for ((button, url) in listOf("nudge_l_deep" to "shop://offers/1", "nudge_l_url" to "https://example.com/offer")) {
            // Each button press ends the nudge, so the loop waits for a free flow before tracking
            // show_links again.
            waitFor { !NudgeSessionData.inAppNudgesFlow }
            Nudge.getInstance().track("show_links")
            waitFor { shown(button) != null }
            click(button)
            // The button starts an activity with its URL, and the nudge goes away.
            waitFor { shadowOf(host).nextStartedActivity?.data?.toString() == url && shown(button) == null }
        }
    }
}
