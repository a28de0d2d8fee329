/*
 * Runs trigger's setup again after the fragments already on screen have been removed. After a 300
 * ms wait it stops if an in-app nudge flow is active. Otherwise it resets the session counters and
 * responses, makes a new uniqueKey, merges and indexes the roots into SurveyExperienceHandler's
 * companion state, dispatches the open callback and posts the opened event. Finally it shows the
 * first root through the handler.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.UuidGenerator
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class SurveyTriggerDelayCoroutine(
    private val taskDetails: JSONObject,
    private val variants: JSONArray?,
    private val variantWidget: JSONObject?,
    private val variantValues: HashMap<String, Any>?,
    private val handler: SurveyExperienceHandler
) {
    /**
     * Suspends, so it must run inside a coroutine. trigger launches it on Main, where the fragment
     * work happens.
     */
    suspend fun run() {
        // Wait 300 ms before continuing
        delay(300)
        // The flag is read after the wait, so a flow that starts during the 300 ms stops this
        // setup.
        if (!NudgeSessionData.inAppNudgesFlow) {
            DebugLogger.debugLog("SurveyUI","SurveyUI: trigger: delay")

            NudgeSessionData.survey_responses = HashMap()
            SurveyExperienceHandler.uniqueKey = UuidGenerator.generateUuid()
            // Clear state
            NudgeSessionData.totalQuestions = 0
            NudgeSessionData.skippedQuestions = 0
            NudgeSessionData.answeredQuestions = 0
            val finalJsonArray = VariantMerger.mergeVariants(taskDetails, variants, variantWidget, variantValues)
            // Writes into the same companion maps that trigger fills. A root without "id" throws
            // JSONException.
            finalJsonArray.forEachIndexed() { index, json ->
                SurveyExperienceHandler.rootJsonById[json.getString("id")] = json
                SurveyExperienceHandler.surveyDetailsById[json.getString("id")] = SurveyExperienceHandler.SurveyDetails(json, index)
            }
            NudgeSessionData.totalQuestions = finalJsonArray.size
            // An empty merge result throws IndexOutOfBoundsException here.
            SurveyExperienceHandler.currentRootId = finalJsonArray[0].getString("id")
            val rootObject = SurveyExperienceHandler.rootJsonById[SurveyExperienceHandler.currentRootId]
            val userEvent = NCM.NUDGE_EXPERIENCE_OPEN
            val callbackData = HashMap<String, Any>()
            callbackData["CAMPAIGN_ID"] = getString("id", taskDetails).toString()
            callbackData["CAMPAIGN_NAME"] = (getJsonObject("vars", taskDetails)?.let { getString("s_title", it) }).toString()
            // DISPLAY_TYPE is only added for known display types
            when (rootObject?.let { getInt("type", it) }) {
                DISPLAY_TYPE.Fullscreen.value -> callbackData["DISPLAY_TYPE"] = "FULLSCREEN"
                DISPLAY_TYPE.Bottomsheet.value -> callbackData["DISPLAY_TYPE"] = "BOTTOMSHEET"
                DISPLAY_TYPE.Modal.value -> callbackData["DISPLAY_TYPE"] = "MODAL"
                DISPLAY_TYPE.Floater.value -> callbackData["DISPLAY_TYPE"] = "FLOATER"
            }
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(action = userEvent.name, data = callbackData))
            SurveyExperienceHandler.postOpenedEvent(rootJson = rootObject.toString(), completeJson = taskDetails.toString(), SurveyExperienceHandler.uniqueKey)

            SurveyExperienceHandler.allRoots =finalJsonArray
            SurveyExperienceHandler.taskDetailsJson = taskDetails.toString()


            // Calls showRootSuspend directly instead of launching it, so run finishes only after
            // the root's show task has been launched.
            handler.showRootSuspend( SurveyExperienceHandler.taskDetailsJson, true)


        }
    }
}
