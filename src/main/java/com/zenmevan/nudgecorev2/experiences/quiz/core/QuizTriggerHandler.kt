/*
 * Plugs the quiz experience into campaign routing as type 4. trigger records the campaign id in a
 * shared companion field and starts QuizActivity with the campaign, rewards and details as string
 * extras. The stored id outlives the call, and ResultActivity reads it through CampaignIdHolder
 * for its dismiss event, so it reflects the latest trigger that supplied an id. The id, token and
 * copyWith members return null, and getCallback does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Context
import android.content.Intent
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONArray
import org.json.JSONObject

class QuizTriggerHandler: ExperiencePlugin() {

    companion object {
        /**
         * Overwritten by each trigger that passes a non-null id; a null id keeps the previous
         * value.
         */
        var campaignId = ""
    }

    object CampaignIdHolder {
        fun getCampaignId(): String {
            return campaignId
        }
    }

    /**
     * Reads typeCode, which is declared below, so this plugin reports 4.
     */
    override val type: Int get() {
        return typeCode
    }

    override val id: String? get() {
        return null
    }

    override val token: String? get() {
        return null
    }

    override fun copyWith(id: String?, token: String?): ExperiencePlugin? {
        return null
    }

    override fun getCallback(callback: CampaignRouter.Callback2) {

    }

    val typeCode = 4

    override fun trigger(
        context: Context?,
        campaignName: String?,
        campaignId: String?,
        number: Int?,
        event: String,
        taskDetails: JSONObject,
        rewards: JSONArray?,
        details: JSONObject?,
        extraCohort: HashMap<String, Any>?,
        userDetails: UserDetails,
        sessionId: String?,
        params: HashMap<String, Any>?
    ) {
        campaignId?.let {
            QuizTriggerHandler.campaignId = it
        }
        DebugLogger.debugLog("","Received Campaign at Quiz Ui"+taskDetails)
        // Any exception while building or starting the intent is caught and logged here, so the
        // caller sees no error from this block.
        try {
            // Both the intent and the start call use NudgeSessionData.context rather than the
            // context parameter.
            val intent = Intent(NudgeSessionData.context, QuizActivity::class.java)
            intent.putExtra("completeJSON", taskDetails.toString())
            // Calling toString on a null rewards or details gives the text "null", and that is
            // what QuizActivity then receives.
            intent.putExtra("rewards", rewards.toString())
            intent.putExtra("taskDetails", details.toString())
            NudgeSessionData.context?.startActivity(intent)
        } catch (e: Exception) {
            val message = ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Quiz UI Error "))
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog("", message, e)
        }

    }
}
