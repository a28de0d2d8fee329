/*
 * Checks when taps dismiss a shown nudge and that one nudge holds off the others until it ends.
 * Also checks that a full-screen nudge replaces a shown one, and that a missing target neither
 * shows nor blocks. Taps are raw down events sent straight to the overlay views found over the
 * decor view. end() clears and waits, so each part starts without a nudge.
 */
package com.zenmevan.nudgecorev2.nudges

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.bounds
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.overlay
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.shown
import com.zenmevan.nudgecorev2.nudges.NudgeScreen.waitFor
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.TestHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NudgeRulesTest {
    /**
     * Sends only a down event at (x, y), with no up, straight to the given view.
     */
    private fun tap(v: View, x: Int, y: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))

    private fun target(host: TestHostActivity, tag: String) = host.window.decorView.findViewWithTag<View>(tag)

    /**
     * Clears nudges and waits until the flow is free and only the activity's window is left, so
     * the next track can show.
     */
    private fun end() {
        Nudge.getInstance().clearNudges()
        waitFor { !NudgeSessionData.inAppNudgesFlow && NudgeScreen.windows().size == 1 }
    }

    @Test
    fun tapsDismissOnlyWhereTheNudgeAllowsIt() {
        val host = NudgeScreen.start()
        Nudge.getInstance().track("show_links")
        waitFor { shown("nudge_l_event") != null }
        val buy = bounds(target(host, "buy_button"))
        // Neither a tap outside nor one on the buy button's center dismisses this nudge.
        tap(overlay(host, "SpotlightOverlayView")!!, 5, 400)
        tap(overlay(host, "SpotlightOverlayView")!!, buy.centerX(), buy.centerY())
        NudgeScreen.idle()
        assertNotNull(shown("nudge_l_event"))
        end()

        // The tour's tooltip may be dismissed from outside, and so (its target not interactive) from the target too.
        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        val title = bounds(target(host, "home_title"))
        tap(overlay(host, "SpotlightOverlayView")!!, title.centerX(), title.centerY())
        waitFor { shown("nudge_tip_text") == null && !NudgeSessionData.inAppNudgesFlow }

        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        NudgeScreen.click("nudge_tip_next")
        waitFor { shown("nudge_spot_text") != null }
        // On the spotlight, a tap outside keeps it shown.
        tap(overlay(host, "SpotlightView")!!, 5, 400)
        NudgeScreen.idle()
        assertNotNull(shown("nudge_spot_text"))
    }

    @Test
    fun aShownNudgeHoldsOffOthersUntilItEndsAndAFullScreenEndsIt() {
        val host = NudgeScreen.start()
        Nudge.getInstance().track("start_tour")
        waitFor { shown("nudge_tip_text") != null }
        Nudge.getInstance().track("show_links")
        // Lets 1.5 s pass so that a late show would have happened; show_links stays off while the
        // tooltip is up.
        NudgeScreen.idle(1500)
        assertEquals(null, shown("nudge_l_event"))

        // Records the dismiss count before the full screen, which must raise it by exactly one as
        // it ends the tooltip.
        val dismissed = SdkTestSupport.recorder.actions().count { it == NCM.NUDGE_EXPERIENCE_DISMISS.name }
        Nudge.getInstance().track("open_full")
        waitFor { shown("nudge_txt_full") != null && shown("nudge_tip_text") == null && !NudgeSessionData.inAppNudgesFlow }
        assertEquals(null, overlay(host, "SpotlightOverlayView"))
        assertEquals(dismissed + 1, SdkTestSupport.recorder.actions().count { it == NCM.NUDGE_EXPERIENCE_DISMISS.name })
        // Back closes the full screen.
        host.onBackPressedDispatcher.onBackPressed()
        waitFor { !NudgeFragmentManager2.isFullScreenShowing() }
    }

    @Test
    fun aNudgeWhoseTargetIsNotOnScreenShowsNothingAndBlocksNothing() {
        val host = NudgeScreen.start()
        // home_title leaves the hierarchy, so the tour has no target. No window is added, the flow
        // stays free, and show_links then shows.
        target(host, "home_title").let { (it.parent as ViewGroup).removeView(it) }
        Nudge.getInstance().track("start_tour")
        NudgeScreen.idle(1500)
        assertEquals(1, NudgeScreen.windows().size)
        assertFalse(NudgeSessionData.inAppNudgesFlow)
        Nudge.getInstance().track("show_links")
        waitFor { shown("nudge_l_event") != null }
    }
}
