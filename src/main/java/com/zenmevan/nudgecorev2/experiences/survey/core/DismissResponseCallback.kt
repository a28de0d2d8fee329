/*
 * Handles the server reply that follows a survey dismiss request. When the reply names a
 * next_root, it sends an internal NEXT_SURVEY_ROOT event so the survey can continue with that
 * root. Otherwise it reports the dismiss and a submit summary to UI callbacks, posts a skipped
 * record for the current root with NextRootCallback as the reply handler, and then asks for the
 * bottom sheet to close. It reads campaign data from experience.completeJson, root data from
 * experience.rootJson and survey counters from NudgeSessionData.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONArray
import org.json.JSONObject

class DismissResponseCallback(private val experience: SurveyExperience) : JsonStringHandler {
    override fun onSuccess(responseBody: String) {
        val response = JSONObject(responseBody)
        DebugLogger.debugLog("responseBody",response.toString())
        // A non-null next_root means the survey continues. Null means the dismiss path runs.
        val root: String? = getString("next_root", response)
        DebugLogger.debugLog("next Root",root.toString())
        if (root != null) {
            val hashMap: MutableMap<String, Any?> = HashMap()
            hashMap["next_root"] = root
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback("NEXT_SURVEY_ROOT", hashMap)
            )
        }
        else
        {
            val hashMap: MutableMap<String, Any> = HashMap()
            // If the id is missing, toString() on the null result stores the text "null" instead
            // of leaving the key out. The same applies to CAMPAIGN_NAME when vars or s_title is
            // absent.
            hashMap["CAMPAIGN_ID"] =getString("id", JSONObject(experience.completeJson)).toString()
            hashMap["CAMPAIGN_NAME"] =getJsonObject("vars", JSONObject(experience.completeJson))?.let { getString("s_title", it) }.toString()
            // There is no else branch, so a type that matches none of the four values leaves
            // DISPLAY_TYPE out of the map.
            when (getInt("type", JSONObject(experience.rootJson))) {
                DISPLAY_TYPE.Fullscreen.value -> {
                    hashMap["DISPLAY_TYPE"] = "FULLSCREEN"
                }
                DISPLAY_TYPE.Bottomsheet.value -> {
                    hashMap["DISPLAY_TYPE"] = "BOTTOMSHEET"
                }
                DISPLAY_TYPE.Modal.value -> {
                    hashMap["DISPLAY_TYPE"] = "MODAL"
                }
                DISPLAY_TYPE.Floater.value -> {
                    hashMap["DISPLAY_TYPE"] = "FLOATER"
                }
            }
            // The dismiss event is sent before the question counters are added. At that point it
            // holds only campaign and display fields. The same map is then extended for the submit
            // event.
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,hashMap))
            hashMap["TOTAL_QUESTIONS"] = NudgeSessionData.totalQuestions
            hashMap["SKIPED_QUESTIONS"] = NudgeSessionData.skippedQuestions
            hashMap["ANSWERED_QUESTIONS"] = NudgeSessionData.answeredQuestions
            // A null response map is sent as an empty map, so RESPONSES is always present.
            hashMap["RESPONSES"] = NudgeSessionData.survey_responses ?: HashMap<String, Any>()
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(NCM.NUDGE_SURVEY_SUBMIT.name, hashMap)
            )
            val answersArray = JSONArray()

            val responseObject: MutableMap<String, Any> = HashMap()
            responseObject["root_id"] = JSONObject(experience.rootJson).getString("id")
            // org.json getString throws if id or variant_id is missing, and toInt() throws if
            // variant_id is not numeric. Either failure stops this method before the post and the
            // close event.
            responseObject["variant_id"] = JSONObject(experience.rootJson).getString("variant_id").toInt()
            // The widget is the first widget of the first variant. If any link in that chain is
            // missing, the value is an empty string.
            responseObject["widget_id"] = getJsonArray("variants", JSONObject(experience.rootJson))?.getJsonObjectAt(0)?.let { getJsonArray("widgets", it) }?.getJsonObjectAt(0)
                ?.let { getString("id", it) }
                ?: ""
            responseObject["answers"] = JSONArray()
            // The record marks the root as skipped with an empty answers array; it is posted before
            // the sheet closes.
            responseObject["action"] = ACTIONS.SKIPPED.value
            val jsonObject = JSONObject()
            // Lists become JSONArray values. The answers field is already a JSONArray, so it goes
            // through the plain put branch.
            responseObject.forEach { (key, value) ->
                when (value) {
                    is List<*> -> {
                        // If the value is a list, create a JSONArray from it.
                        val innerJsonArray = JSONArray(value)
                        jsonObject.put(key, innerJsonArray)
                    }
                    else -> {
                        jsonObject.put(key, value)
                    }
                }
            }
            answersArray.put(jsonObject)
            // If getInstance() returns null, no record is posted, but the close event below is
            // still sent.
            FontRepository.getInstance()?.postEvent(JSONObject(experience.completeJson).getString("id"), answersArray, NextRootCallback(), SurveyExperienceHandler.uniqueKey)
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback("DISMISS_BOTTOMSHEET", null)
            )
        }


    }

    /**
     * A failed dismiss request has no effect here. The sheet stays open and no events are sent.
     */
    override fun onFailure(error: String) {
    }
}
