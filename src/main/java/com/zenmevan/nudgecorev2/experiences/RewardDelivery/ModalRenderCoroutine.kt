/*
 * Renders a reward variant into a modal's container and dismisses the modal when a widget reports
 * a closing click. run() goes ahead only with a session context, casts it to Activity and calls
 * generateUi with named arguments. Those are the variant as a JSON string, the container, null
 * task data and status, the reward data as extras, the API results as custom data, fwi as template
 * data and the full template as root JSON. It neither applies system bar colours nor passes
 * onUIRendered.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import android.app.Activity
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ExperienceResult
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.json.JSONObject
import java.util.HashMap

class ModalRenderCoroutine(
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val group: ViewGroup,
    private val rewardData: JSONObject,
    private val rewardTemplate: JSONObject,
    private val result: ExperienceResult
) {
    fun run() {
        // A null context returns without building anything and without touching the modal.
        NudgeSessionData.context?.let { ctx ->
            val activity = ctx as Activity
            KinesysUiBuilder().generateUi(
                uiComponents = variant.toString(),
                context = activity,
                containerView = group,
                taskData = null,
                taskStatus = null,
                extras = rewardData,
                buttonClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                       // Across all six handlers only clicktype matters. CLOSE or ROOT hands this
                       // ExperienceResult to dismissModal, and any other value keeps the modal
                       // open.
                       ExperienceResult.dismissModal(result)
                    }
                },
                textClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                        ExperienceResult.dismissModal(result)
                    }                },
                imageClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                        ExperienceResult.dismissModal(result)
                    }
                },
                containerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                        ExperienceResult.dismissModal(result)                    }
                },
                timerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                        ExperienceResult.dismissModal(result)                  }
                },
                swipeClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                    if(clicktype=="CLOSE"||clicktype=="ROOT"){
                        ExperienceResult.dismissModal(result)                    }
                },
                customData = results,
                templateData = fwi, rootJson = rewardTemplate)
        }
    }
}
