/*
 * Tracks three events that open a full screen, a bottom sheet and a modal, and checks that each
 * root sits in its own container. Containment is found by walking up from the shown text to a view
 * with the container id. Each root is closed in its own way: back on the host, the sheet's timed
 * close, and back on the dialog. The test then checks the dismiss callbacks and the
 * OPENED/DISMISSED records the server stored per root.
 */
package com.zenmevan.nudgecorev2.unified

import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.unified.UnifiedKit.inside
import com.zenmevan.nudgecorev2.unified.UnifiedKit.posted
import com.zenmevan.nudgecorev2.unified.UnifiedKit.shown
import com.zenmevan.nudgecorev2.unified.UnifiedKit.ui
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import com.google.android.material.R as M

/** Type-1 campaigns (and types 2, 6 routed to them) open their root by its display type and close. */
@RunWith(RobolectricTestRunner::class)
class UnifiedLaunchTest {
    /**
     * Counts recorded callbacks of one action whose DISPLAY_TYPE matches, for example FULLSCREEN
     * opens.
     */
    private fun count(action: NCM, type: String) = ui(action.name).count { it.data?.get("DISPLAY_TYPE") == type }

    @Test
    fun rootsOpenByDisplayTypeAndClose() {
        val activity = UnifiedKit.begin()
        Nudge.getInstance().track("open_full")
        until { shown("Full screen offer") != null }
        // Walks up from the shown text's view through its parents to the full-page container id.
        assertTrue(inside("Full screen offer", R.id.NudgeFullPageConatainer))
        assertEquals(1, count(NCM.NUDGE_EXPERIENCE_OPEN, "FULLSCREEN"))
        activity.onBackPressedDispatcher.onBackPressed()
        until { shown("Full screen offer") == null && count(NCM.NUDGE_EXPERIENCE_DISMISS, "FULLSCREEN") == 1 }
        // Sorted, because the order in which the server stores the two records is not fixed.
        until { posted("root_full").sorted() == listOf("DISMISSED", "OPENED") }

        Nudge.getInstance().track("open_sheet")
        until { shown("Sheet offer") != null }
        // The sheet content sits inside Material's design_bottom_sheet view.
        assertTrue(inside("Sheet offer", M.id.design_bottom_sheet))
        assertEquals(1, count(NCM.NUDGE_EXPERIENCE_OPEN, "BOTTOMSHEET"))
        // props.duration (2 s) closes it as an internal close: no dismiss event
        until { shown("Sheet offer") == null }
        assertEquals(0, count(NCM.NUDGE_EXPERIENCE_DISMISS, "BOTTOMSHEET"))

        // its custom APIs: one answered by the server, one the config lacks
        Nudge.getInstance().track("open_modal")
        // The modal's text carries the server's JSON reply to its custom API.
        until { shown("Modal {\"code\":\"WELCOME10\"}") != null }
        assertTrue(inside("Modal {\"code\":\"WELCOME10\"}", R.id.modal_dialog_fragment_container))
        // Back goes to the modal dialog itself, since the modal shows in a dialog and not on the
        // host activity.
        ShadowDialog.getLatestDialog().onBackPressed()
        until { count(NCM.NUDGE_EXPERIENCE_DISMISS, "MODAL") == 1 }
        until { posted("root_modal").sorted() == listOf("DISMISSED", "OPENED") }
    }
}
