/*
 * Opens type-1 roots (a full screen and a sheet) and checks that each kind of button click does
 * what its type says. These include a server event, a started link intent, a move to another root,
 * a streak repair that shows the root again, and the sheet's root switch and close. Progress is
 * awaited through shown texts, recorded UI callbacks and the server's stored records, because the
 * SDK works asynchronously.
 */
package com.zenmevan.nudgecorev2.unified

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.unified.UnifiedKit.click
import com.zenmevan.nudgecorev2.unified.UnifiedKit.posted
import com.zenmevan.nudgecorev2.unified.UnifiedKit.shown
import com.zenmevan.nudgecorev2.unified.UnifiedKit.ui
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Clicks in type-1 roots (full screen, sheet, modal) route by their type. */
@RunWith(RobolectricTestRunner::class)
class UnifiedClickTest {
    /**
     * Counts recorded callbacks of one action whose DISPLAY_TYPE matches, for example FULLSCREEN
     * opens.
     */
    private fun count(action: NCM, type: String) = ui(action.name).count { it.data?.get("DISPLAY_TYPE") == type }

    @Test
    fun clicksRouteByTypeAndReachTheServer() {
        val activity = UnifiedKit.begin()
        val server = SdkTestSupport.server
        Nudge.getInstance().track("open_full")
        until { shown("Full screen offer") != null }
        click("Event")
        // The Event button sends its event to the server under the name nudge_cta_event.
        until { server.events.any { it.optString("name") == "nudge_cta_event" } }
        click("Link")
        // Robolectric records started activities instead of launching them, so the link's intent
        // data can be read back.
        assertEquals("app://offer/1", shadowOf(activity).nextStartedActivity.dataString)
        click("Next")
        until { shown("Second root") != null }
        // Back closes only the second root, which leaves the first one showing for the Close
        // click.
        activity.onBackPressedDispatcher.onBackPressed()
        until { shown("Second root") == null }
        click("Close")
        until { shown("Full screen offer") == null }
        // Event, Link and Next each post CTA_CLICKED (3 in all), and Close adds DISMISSED.
        until { posted("root_full").count { it == "CTA_CLICKED" } == 3 && "DISMISSED" in posted("root_full") }

        // STREAK_REPAIR posts to its target, keeps the reply as the task status and shows the root again
        Nudge.getInstance().track("open_full")
        until { shown("Full screen offer") != null }
        // Baseline count, so the repair's extra open can be told from the first one.
        val opens = count(NCM.NUDGE_EXPERIENCE_OPEN, "FULLSCREEN")
        click("Repair")
        until { count(NCM.NUDGE_EXPERIENCE_OPEN, "FULLSCREEN") == opens + 1 }
        assertTrue(server.calls.any { it.method == "POST" && it.path == "get/streak_fix" })
        // taskStatus is keyed by campaign id and holds the reply text.
        assertTrue(NudgeSessionData.taskStatus["cmp_full"]!!.contains("repaired"))
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed() }
        until { shown("Full screen offer") == null }

        // in a sheet, ROOT closes it and opens the named root (a modal); CLOSE there closes it
        Nudge.getInstance().track("open_sheet")
        until { shown("Sheet offer") != null }
        click("More")
        // Both conditions must hold, so the offer has closed and the modal has opened, not just
        // layered on top.
        until { shown("Sheet next") != null && shown("Sheet offer") == null }
        click("Done")
        until { shown("Sheet next") == null }
        // The CLOSE click is posted with its widget id btn_done.
        until { posted("root_sheet").contains("CTA_CLICKED") && server.actionEvents.any { it.optString("widget_id") == "btn_done" } }
    }
}
