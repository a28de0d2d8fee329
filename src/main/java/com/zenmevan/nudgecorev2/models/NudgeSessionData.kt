/*
 * Holds session state in mutable companion properties that other code reads and writes directly,
 * with no locking. It covers contexts, fonts and colours, trigger and campaign maps, URLs and the
 * auth token, scale factors, full-screen visibility, survey counters and the current user id.
 */
package com.zenmevan.nudgecorev2.models

import android.content.Context
import android.graphics.Typeface
import androidx.lifecycle.MutableLiveData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.enums.Region

/**
 * Process-wide session state. baseUrl and globalUrl are set by the host and end with "/"; while
 * they are empty every request fails.
 */
class NudgeSessionData {
    companion object {
        var context: Context? = null
        var applicationContext: Context? = null
        var debugMode: Boolean = false
        var typeface: HashMap<String, Typeface> = HashMap()
        var colors: HashMap<String, String> = HashMap()
        var region: Region? = null
        /**
         * platform and platformEnum both start from ANDROID, as its value and its ordinal.
         */
        var platform: String = PLATFORM.ANDROID.value
        var platformEnum: Int = PLATFORM.ANDROID.ordinal

        var uiTrigger: HashMap<String, UITriggerData> = HashMap()
        val taskStatus: HashMap<String, String> = HashMap()
        val rolloutBucket: HashMap<String, Int> = HashMap()
        var appComponents: HashMap<String, CampaignData> = HashMap()
        val composeViews: HashMap<String, ComposeViewData> = HashMap()
        val globalVars: HashMap<String, HashMap<String, Any?>> = HashMap()
        val floaterMap: HashMap<String, String> = HashMap()
        val nudgeStories: HashMap<String, String> = HashMap()

        var enableScreenshot: Boolean = false
        var baseUrl: String = ""
        var globalUrl: String = ""
        var authToken: String = ""
        var baseAssetUrl: String = ""
        var isRefreshTokenEnable: Boolean = false

        var widthScale: Float = 1f
        var heightScale: Float = 1f
        var nudgeswidthScale: Float = 1f
        var nudgesheightScale: Float = 1f

        var inAppNudgesFlow: Boolean = false
        /**
         * Private, but its getter returns the MutableLiveData itself, so callers can both observe
         * and change it.
         */
        private val fullScreenVisible = MutableLiveData(false)
        fun isFullScreenVisible(): MutableLiveData<Boolean> = fullScreenVisible

        var totalQuestions: Int = 0
        /**
         * The survey code increments these counters; nothing here resets them.
         */
        var skippedQuestions: Int = 0
        var answeredQuestions: Int = 0
        /**
         * Null until assigned elsewhere, and while it is null SurveyExperience stores no answers.
         */
        var survey_responses: HashMap<String, Any>? = null

        /**
         * Set by LocalBlockStore.syncUserId and cleared by LocalBlockStore.clear.
         */
        var userId: String? = null
    }
}
