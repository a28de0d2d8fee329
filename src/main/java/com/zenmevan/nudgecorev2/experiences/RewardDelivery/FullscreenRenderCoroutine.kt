/*
 * Builds the reward variant into a full-screen fragment's page with KinesysUiBuilder, and
 * dismisses the fragment on close clicks or when the build throws. run() takes the session context
 * as an Activity and gives generateUi the variant JSON text, the page container, the reward data,
 * the API results map, fwi and the full template. Unlike the bottom-sheet and modal renderers, it
 * also passes onUIRendered, which calls hideShimmer on the fragment, and it wraps the whole build
 * in a try block.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import android.app.Activity
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONObject
import java.util.HashMap

class FullscreenRenderCoroutine(
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val group: ViewGroup,
    private val rewardData: JSONObject,
    private val rewardTemplate: JSONObject,
    private val fragment: NudgeFullScreenFragment
) {

    fun run() {
        try {
            val activity = NudgeSessionData.context
            // With a null context nothing is built, and the fragment is neither filled nor
            // dismissed. A context that is not an Activity throws at the cast below and ends in
            // the catch.
            if (activity != null) {
                (activity as Activity).let {
                    // The two nulls are the task-data and task-status slots, the same positions
                    // that ModalRenderCoroutine names.
                    KinesysUiBuilder().generateUi(
                        variant.toString(),
                        it,
                        group,
                        null,
                        null,
                        rewardData,
                        buttonClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                // Every handler follows the same rule: CLOSE or ROOT dismisses
                                // this fragment, and any other click type leaves it up. The
                                // handler arguments other than the click type play no part.
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }                        },
                        textClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }
                        },
                        imageClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }

                        },
                        containerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }                        },
                        timerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }                        },
                        swipeClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                            if(clicktype=="CLOSE"||clicktype=="ROOT"){
                                NudgeFullScreenFragment.dismissFragment(fragment)
                            }                        },
                        customData = results,
                        onUIRendered = { fragment.hideShimmer() },
                        templateData = fwi,
                        rootJson = rewardTemplate
                    )                }
            }
        } catch (e: Exception) {
            // Build failures are logged at debug level, and the fragment is dismissed.
            DebugLogger.debugLog("RewardDeliveryUi","Error in generating UI: ${e.message}")
            NudgeFullScreenFragment.dismissFragment(fragment)
        }
    }

}
