/*
 * Fills a bottom sheet's container with the reward variant through KinesysUiBuilder and makes
 * close clicks close the sheet. run() first applies system bar colours from the reward template.
 * If a session context exists, it casts the context to Activity and passes generateUi the variant
 * JSON string, the container, the reward data, the API results map, the fwi object and the whole
 * template. Each of the six click handlers looks only at the click type.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import android.app.Activity
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.SystemBarColors
import org.json.JSONObject
import java.util.HashMap

class BottomsheetRenderCoroutine(
    private val rewardTemplate: JSONObject,
    private val variant: JSONObject,
    private val fwi: JSONObject?,
    private val results: HashMap<String, String>,
    private val group: ViewGroup,
    private val rewardData: JSONObject,
    private val dialog: NudgeBottomDialogFragment
) {
    fun run() {
        // Bar colours are set before the context check, so they change even when no UI is built.
        SystemBarColors.applySystemBarColors(rewardTemplate)
        val activity = NudgeSessionData.context
        // With a null context, rendering is skipped and the sheet is left as it is.
        if (activity != null) {
            (activity as Activity).let {
                // The two nulls fill the task-data and task-status slots, which
                // ModalRenderCoroutine's call names explicitly.
                KinesysUiBuilder().generateUi(
                    variant.toString(),
                    it,
                    group,
                    null,
                    null,
                    rewardData,
                    buttonClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            // Only CLOSE and ROOT pass this dialog to clearWidgetId. Any other
                            // click type leaves the sheet open, and the other handler arguments
                            // play no part in the choice.
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    textClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    imageClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    containerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    timerClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    swipeClickHandler = { widgetId, clicktype, linkType, alertMessage, widgetType ->
                        if(clicktype=="CLOSE"||clicktype=="ROOT"){
                            NudgeBottomDialogFragment.clearWidgetId(dialog) }                        },
                    customData = results,
                    templateData = fwi,
                    rootJson = rewardTemplate
                )
            }
        }
    }
}
