/*
 * Tracks three claim events and checks that each reward shows its template with the custom API
 * answer in the expected container: bottom sheet, modal and full screen. The test then waits for
 * the full screen's loading shimmer to go. Finally it counts the reward-received actions the
 * recorder holds.
 */
package com.zenmevan.nudgecorev2.unified

import android.view.View
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.unified.UnifiedKit.inside
import com.zenmevan.nudgecorev2.unified.UnifiedKit.shown
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.material.R as M

/** A reward in a track reply shows its template (config rwd_temps) with its custom APIs' answers. */
@RunWith(RobolectricTestRunner::class)
class UnifiedRewardTest {
    @Test
    fun rewardShowsItsTemplateWithItsApiAnswers() {
        UnifiedKit.begin()
        val text = "Code {\"code\":\"WELCOME10\"}"
        // Each claim event is paired with the container its template must appear in.
        for ((event, container) in listOf("claim_reward" to M.id.design_bottom_sheet,
            "claim_modal" to R.id.modal_dialog_fragment_container, "claim_full" to R.id.NudgeFullPageConatainer)) {
            Nudge.getInstance().track(event)
            // Each template must show the answer text inside its own container, not merely
            // somewhere on screen.
            until { shown(text) != null && inside(text, container) }
        }
        // the full screen's loading shimmer goes once the reward is drawn
        until { UnifiedKit.windows().none { it.findViewById<View>(R.id.shimmerView)?.isShown == true } }
        // One reward-received action per claim event, so three in all.
        assertTrue(SdkTestSupport.recorder.actions().count { it == NCM.NUDGE_REWARD_RECEIVED.name } == 3)
    }
}
