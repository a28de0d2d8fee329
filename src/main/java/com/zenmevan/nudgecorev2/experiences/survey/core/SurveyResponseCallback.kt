/*
 * Parses a survey submission response and turns it into global callback events. When the body
 * names a next root, only NEXT_SURVEY_ROOT is dispatched. Otherwise, and also on failure, a map
 * with the campaign id, name and display type goes out as a dismiss event. That same map is then
 * extended with the session's question counts and responses and sent as a submit event, followed
 * by an internal DISMISS_BOTTOMSHEET. Campaign fields come from experience.completeJson and the
 * display type from experience.rootJson.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

/**
 * Turns a survey response into events. It either opens the server's next root or closes the survey.
 * A failed call closes the survey the same way as a response with no next root.
 */
class SurveyResponseCallback(val experience: SurveyExperience) : JsonStringHandler {
    override fun onSuccess(responseBody: String) {
        // Parsing throws if the body is not a JSON object, and in that case no event is
        // dispatched.
        val responseObj = JSONObject(responseBody)

        debugLog("responseBody", responseObj.toString())
        val nextRootId = getString("next_root", responseObj)
        debugLog("next Root", nextRootId.toString())
        val callBackData = hashMapOf<String, Any>()
        // Any non-null next_root value becomes the map's only entry, and none of the completion
        // events below are sent.
        if (nextRootId != null) {
            // The server's next root is shown next.
            callBackData["next_root"] = nextRootId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("NEXT_SURVEY_ROOT", callBackData))
        } else {
            // No further root: report the dismissal and the survey submission
            val data = HashMap<String, Any>()
            data["CAMPAIGN_ID"] =
                getString("id", JSONObject(experience.completeJson)).toString()
            data["CAMPAIGN_NAME"] =
                getJsonObject("vars", JSONObject(experience.completeJson))?.let {
                    getString(
                        "s_title",
                        it
                    )
                }.toString()

            val displayType = getInt("type", JSONObject(experience.rootJson))
            // A type that matches none of the four values leaves DISPLAY_TYPE out of the map.
            when (displayType) {
                DISPLAY_TYPE.Fullscreen.value -> {
                    data["DISPLAY_TYPE"] = "FULLSCREEN"
                }

                DISPLAY_TYPE.Bottomsheet.value -> {
                    data["DISPLAY_TYPE"] = "BOTTOMSHEET"
                }

                DISPLAY_TYPE.Modal.value -> {
                    data["DISPLAY_TYPE"] = "MODAL"
                }

                DISPLAY_TYPE.Floater.value -> {
                    data["DISPLAY_TYPE"] = "FLOATER"
                }
            }

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_EXPERIENCE_DISMISS.name,
                    data
                )
            )

            // The map given to the dismiss event is the same instance that is extended here, so
            // the submit event carries the campaign keys plus these counts.
            data["TOTAL_QUESTIONS"] =
                NudgeSessionData.totalQuestions
            data["SKIPED_QUESTIONS"] =
                NudgeSessionData.skippedQuestions
            data["ANSWERED_QUESTIONS"] =
                NudgeSessionData.answeredQuestions
            data["RESPONSES"] =
                NudgeSessionData.survey_responses ?: HashMap<String, Any>()

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_SURVEY_SUBMIT.name,
                    data
                )
            )

            // Sent with no data, after both UI events.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback(
                    "DISMISS_BOTTOMSHEET",
                    null
                )
            )
            // SKIPPED_ROOT follows the dismiss and submit events with an empty map, so the root
            // after this one in order (a thank-you page) shows next.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback(
                    "SKIPPED_ROOT",
                    callBackData
                )
            )
        }
    }

    override fun onFailure(error: String) {
        // Builds the same campaign and display-type map as the success path does when there is no
        // next root.
        val data = HashMap<String, Any>()
        data["CAMPAIGN_ID"] =
            getString("id", JSONObject(experience.completeJson)).toString()
        data["CAMPAIGN_NAME"] =
            getJsonObject("vars", JSONObject(experience.completeJson))?.let {
                getString(
                    "s_title",
                    it
                )
            }.toString()

        val displayType = getInt("type", JSONObject(experience.rootJson))
        when (displayType) {
            DISPLAY_TYPE.Fullscreen.value -> {
                data["DISPLAY_TYPE"] = "FULLSCREEN"
            }

            DISPLAY_TYPE.Bottomsheet.value -> {
                data["DISPLAY_TYPE"] = "BOTTOMSHEET"
            }

            DISPLAY_TYPE.Modal.value -> {
                data["DISPLAY_TYPE"] = "MODAL"
            }

            DISPLAY_TYPE.Floater.value -> {
                data["DISPLAY_TYPE"] = "FLOATER"
            }
        }

        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_EXPERIENCE_DISMISS.name,
                data
            )
        )


        // As on success, the dismiss map is extended in place before the submit event is sent.
        data["TOTAL_QUESTIONS"] =
            NudgeSessionData.totalQuestions
        data["SKIPED_QUESTIONS"] =
            NudgeSessionData.skippedQuestions
        data["ANSWERED_QUESTIONS"] =
            NudgeSessionData.answeredQuestions
        data["RESPONSES"] =
            NudgeSessionData.survey_responses ?: HashMap<String, Any>()

        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_SURVEY_SUBMIT.name,
                data
            )
        )


        // Unlike the success path, no SKIPPED_ROOT event follows this close.
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeInternalCallback(
                "DISMISS_BOTTOMSHEET",
                null
            )
        )
    }
}
