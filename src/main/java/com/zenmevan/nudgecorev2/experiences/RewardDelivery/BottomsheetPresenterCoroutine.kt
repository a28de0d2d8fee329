/*
 * Opens a reward bottom sheet and hands it to BottomsheetRenderCoroutine to fill. run() shows the
 * sheet through NudgeFragmentManager2 and pauses 10 ms. It then reads the container through the
 * NudgeBottomDialogFragment class, not the sheet instance; the sheet value only decides whether
 * that read happens. Rendering is launched on a new Main-dispatcher scope only when the session
 * context, the sheet and the container are all non-null. Otherwise nothing is rendered into the
 * sheet.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap

class BottomsheetPresenterCoroutine(
    private val rewardTemplate: JSONObject,
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val rewardData: JSONObject
) {
    suspend fun run() {
        try {
            val sheet = NudgeFragmentManager2.showBottomSheet(NudgeFragmentManager2())

            delay(10L)
            val group = sheet?.let { NudgeBottomDialogFragment.getContainer() }

            if (NudgeSessionData.context != null) {
                if (group != null && sheet != null) {
                    CoroutineScope(Dispatchers.Main).launch { BottomsheetRenderCoroutine(
                        rewardTemplate,
                        variant,
                        fwi,
                        results,
                        group,
                        rewardData,
                        sheet
                    ).run()
                    }

                }
            }

        } catch (e: Exception) {
            // Only failures thrown before the launch are caught here, because the render runs in
            // its own coroutine outside this try block.
            DebugLogger.debugLog("RewardDeliveryUi","Error in Bottomsheet: ${e.message}")
        }
    }
}
