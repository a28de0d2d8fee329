/*
 * Opens a modal through NudgeFragmentManager2 and, after a 10 ms pause, launches
 * ModalRenderCoroutine into the modal's container view on a new Main-dispatcher scope. The render
 * starts only when the session context, the returned ExperienceResult and its container are all
 * non-null. The ExperienceResult is passed along so that the renderer can dismiss the modal.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ExperienceResult
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap

class ModalPresenterCoroutine(
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val rewardData: JSONObject,
    private val rewardTemplate: JSONObject
) {
    suspend fun run() {
        try {
            val result = NudgeFragmentManager2.showModal(NudgeFragmentManager2())
            delay(10L)
            val group = result?.getContainerView()
            if (NudgeSessionData.context != null && result != null) {
                group?.let {
                    CoroutineScope(Dispatchers.Main).launch {
                        ModalRenderCoroutine(
                            variant,
                            fwi,
                            results,
                            it,
                            rewardData,
                            rewardTemplate,
                            result
                        ).run()
                    }
                }
            }
        } catch (e: Exception) {}
        // This log comes after the try block, so it is written on every path, including when an
        // exception was caught.
        DebugLogger.debugLog("Reward", "inModal")
    }
}
