/*
 * Checks two cases where a track or a click must not open anything new. In the first, a ROOT click
 * names a root the campaign lacks. In the second, a floater is tracked again while it is already
 * showing. Each case waits for server-side proof that the event was handled, then lets a second
 * pass with settle before asserting that nothing more appeared. Finally the floater is closed and
 * must show again on the next track.
 */
package com.zenmevan.nudgecorev2.unified

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFloaterView
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.unified.UnifiedKit.click
import com.zenmevan.nudgecorev2.unified.UnifiedKit.posted
import com.zenmevan.nudgecorev2.unified.UnifiedKit.shown
import com.zenmevan.nudgecorev2.unified.UnifiedKit.ui
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedFaultTest {
    /**
     * Counts windows that hold a floater view, not the views themselves.
     */
    private fun floaters() = UnifiedKit.windows().count { w -> UnifiedKit.all(w).any { it is NudgeFloaterView } }

    @Test
    fun unknownRootAndRepeatedFloaterOpenNothingNew() {
        UnifiedKit.begin()
        // a ROOT click naming a root the campaign lacks: tracked, nothing else opens, the root stays
        Nudge.getInstance().track("open_full")
        until { shown("Full screen offer") != null }
        click("Nowhere")
        until { posted("root_full").contains("CTA_CLICKED") }
        SdkTestSupport.settle(1000)
        assertNotNull(shown("Full screen offer"))
        // The only open recorded is the full screen's own.
        assertEquals(1, ui(NCM.NUDGE_EXPERIENCE_OPEN.name).size)

        // one floater per task and root while it shows; closing it lets the next track show it again
        Nudge.getInstance().track("open_floater")
        until { floaters() == 1 }
        Nudge.getInstance().track("open_floater")
        // Both tracks reached the server, so the second was handled and not just still pending.
        until { SdkTestSupport.server.events.count { it.optString("name") == "open_floater" } == 2 }
        SdkTestSupport.settle(1000)
        assertEquals(1, floaters())
        (UnifiedKit.windows().flatMap { UnifiedKit.all(it).toList() }.first { it is NudgeFloaterView }.parent as ViewGroup).getChildAt(4).performClick()
        until { floaters() == 0 }
        Nudge.getInstance().track("open_floater")
        until { floaters() == 1 }
    }
}
