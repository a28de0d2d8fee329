/*
 * Creates a full-screen reward fragment, adds it through the per-context NudgeFragmentManager and
 * launches FullscreenRenderCoroutine into its page. NudgeFragmentManager2 creates the fragment
 * before any context check. The fragment is added only when a session context produced a manager.
 * After two 10 ms pauses, the page container is read through the NudgeFullScreenFragment class,
 * not the fragment instance.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap

class FullscreenPresenterCoroutine(
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val rewardData: JSONObject,
    private val rewardTemplate: JSONObject
) {

    /**
     * Adds a full-screen fragment, then renders the variant into its page. Any exception is
     * logged and then swallowed, so nothing further is shown.
     */
    suspend fun run() {
        try {
            val manager = NudgeSessionData.context?.let {
                NudgeFragmentManager.getOrCreate(it)
            }

            // The fragment exists from here on but is not yet added, and adding it waits for the
            // pause below.
            val fragment = NudgeFragmentManager2.showNonSeqFullScreen("rootId")

            delay(10L)
            manager?.addFullScreenFragment(fragment)

            DebugLogger.debugLog("NUDGE SCREEN", "NudgeFullScreenFragment added")
            DebugLogger.debugLog("opening", "Shimmer")

            // The page is read only after this second pause, so the add call above has already
            // been made by then.
            delay(10L)

            val group = fragment?.let { NudgeFullScreenFragment.page }

            if (NudgeSessionData.context != null && fragment != null) {
                // Rendering needs the context, the fragment and a non-null page. If any one is
                // missing, the added fragment stays on screen with nothing rendered into it.
                if (group != null && fragment != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        FullscreenRenderCoroutine(
                            variant,
                            fwi,
                            results,
                            group,
                            rewardData,
                            rewardTemplate,
                            fragment
                        ).run()
                    }
                }
            }

        } catch (e: Exception) {
            DebugLogger.debugLog("NUDGE SCREEN", "Full-screen presentation failed: ${e.message}")


        }
    }
}
