/*
 * Runs a survey nudge made of several linked roots, each shown as a full screen, bottom sheet or
 * modal question. trigger checks for a FragmentActivity and registers this handler for global
 * events. It then either resets the session counters itself or removes fragments already on screen
 * and leaves the reset to SurveyTriggerDelayCoroutine. Next it merges the variants into an ordered
 * list of roots, indexes them in the companion maps, reports the open and shows the first root
 * through showRootSuspend on the main thread. onEvent later moves currentRootId to the next root
 * and shows that one. All survey state lives in the companion object, so trigger has to fill
 * rootJsonById and set currentRootId before any root can be shown.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ExperienceResult
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.experiences.survey.model.enums.SURVEY_WIDGETS
import com.zenmevan.nudgecorev2.experiences.survey.widgets.RatingQuestionView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyOptionsView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionView2
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionView3
import com.zenmevan.nudgecorev2.experiences.survey.widgets.ThumbsRatingView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.WidgetHost
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.UuidGenerator
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives events through onEvent only after trigger has registered it with
 * NudgeGlobalCallbackManager.
 */
class SurveyExperienceHandler : ExperiencePlugin(), NudgeGlobalCallback {

    //<editor-fold desc="Variables" defaultstate="collapsed" >

    //<editor-fold desc="Override Variables">

    override val id: String? get() {
        return null
    }

    override val token: String? get() {
        return null
    }

    /**
     * Returns null for every pair of arguments, so no copy of this plugin is ever produced.
     */
    override fun copyWith(
        id: String?,
        token: String?,
    ): ExperiencePlugin? {
        return null
    }

    override val type: Int get() {
        return 9
    }

    override fun getCallback(callback: CampaignRouter.Callback2) {

    }

//</editor-fold>

    //<editor-fold desc="Objects and Models" >


    data class SurveyDetails(
        var rootDetails: JSONObject, var index: Int,
    ) {
        override fun toString(): String {
            return "surveyDetails(index=$index, rootDetails=$rootDetails)"
        }

        /**
         * Combines the same two fields the generated equals compares. For example, index 2 and a
         * root hashing to h gives 62 + h.
         */
        override fun hashCode(): Int {
            return index * 31 + rootDetails.hashCode()
        }
    }

    //</editor-fold>


    //<editor-fold desc="Common Variables" >




    companion object {

        /**
         * Shared manager that the bottom sheet and modal paths pass to NudgeFragmentManager2. The
         * full screen path does not use it.
         */
        var experience: NudgeFragmentManager2? = null
        /**
         * Campaign JSON saved by trigger, so onEvent can show later roots without the original
         * arguments.
         */
        var taskDetailsJson: String = ""
        /**
         * Roots keyed by their "id" string. The shown code only adds entries, so roots from
         * earlier triggers stay in the map unless an id is reused.
         */
        val rootJsonById = HashMap<String, JSONObject>()
        /**
         * Holds each root's position in allRoots, which SKIPPED_ROOT uses to find the next root.
         */
        var surveyDetailsById = HashMap<String, SurveyDetails>()
        /**
         * A new UUID for each survey run. It is the idempotent key of the opened event and the tag
         * passed when showing fragments.
         */
        var uniqueKey: String = ""
        var allRoots: ArrayList<JSONObject> = ArrayList<JSONObject>()
        /**
         * Id of the root that showRootSuspend displays. If it is not in rootJsonById, nothing is
         * shown.
         */
        var currentRootId: String = ""

        // Returns the shared experience manager, creating it on first use
        fun getOrCreateExperience(): NudgeFragmentManager2 {
            if (experience == null) {
                experience = NudgeFragmentManager2()
            }
            return experience!!
        }

        /**
         * Posts a single OPENED response for the root, with an empty answers array, under the
         * campaign id read from completeJson. The widget id is always taken from variants[0],
         * whatever the root's variant_index is. A missing widget id gives "", a missing "id"
         * throws JSONException, and a non-numeric variant_id throws NumberFormatException.
         */
        fun postOpenedEvent(rootJson: String, completeJson: String, idempotentKey: String) {

            val rootInfo : MutableMap<String, Any> = HashMap()
            rootInfo["root_id"] = JSONObject(rootJson).getString("id")
            rootInfo["variant_id"] = JSONObject(rootJson).getString("variant_id").toInt()
            rootInfo["widget_id"] = getJsonArray(key = "variants", json = JSONObject(rootJson))?.let{ it.getJsonObjectAt(0) }
                ?.let{ getJsonArray(key = "widgets", json = it) }?.let{ it.getJsonObjectAt(0)}?.let{ getString(key = "id", json = it)} ?: ""
            rootInfo["answers"] = JSONArray()
            rootInfo["action"] = ACTIONS.OPENED.value

            val nudgeResponsesData = JSONArray()

            val data = JSONObject()
            for ((key, value) in rootInfo) {
                if (value is List<*>) {
                    data.put(key, JSONArray(value))
                } else {
                    data.put(key, value)
                }
            }
            nudgeResponsesData.put(data)


            // No event is posted when FontRepository.getInstance() returns null. The response is
            // only logged, so it does not change the current root.
            FontRepository.getInstance()?.postEvent(
                campaignId = JSONObject(completeJson).getString("id"),
                payloadJson = nudgeResponsesData,
                object : JsonStringHandler {

                    override fun onSuccess(responseBody: String) {
                        val jResponse = JSONObject(responseBody)

                        DebugLogger.debugLog("responseBody",jResponse.toString())
                        DebugLogger.debugLog("next Root",getString(key = "next_root", json = jResponse).toString())

                        var eventData: MutableMap<String, Any> = HashMap<String, Any>()

                    }

                    override fun onFailure(error: String) {

                    }
                },
                idempotentKey
            )


        }






        /**
         * Shows each later root with shouldAnimate false, while the first show from trigger
         * animates.
         */
        suspend fun loadRootSuspend(handler: SurveyExperienceHandler, taskDetailString: String) {

            handler.showRootSuspend(taskDetailString, false)


        }

    }


    /**
     * Builds the question's view by its uiType (SURVEY_WIDGETS) into view, the container of the
     * SurveyExperience holding it, which receives the answers. An unknown type shows nothing.
     */
    fun checkSurveyView(view: FrameLayout, displayType: DISPLAY_TYPE, surveyQuestion: SurveyQuestion) {
        // findFragment throws IllegalStateException when view is not inside a fragment, so view
        // must already belong to a SurveyExperience.
        val experience = FragmentManager.findFragment<SurveyExperience>(view)
        val wrapper = ContextThemeWrapper(view.context, R.style.Theme_NudgeCore)
        DebugLogger.debugLog("SurveyUI", "checkSurveyView: ${displayType.name} uiType ${surveyQuestion.uiType}")
        // Uses the first SURVEY_WIDGETS entry whose value equals uiType. If none matches, the
        // method returns and the container stays empty.
        val widget: View = when (SURVEY_WIDGETS.entries.firstOrNull { it.value == surveyQuestion.uiType }) {
            SURVEY_WIDGETS.SINGLE_CORRECT_QUESTION -> SurveyOptionsView(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.MULTIPLE_CORRECT_QUESTION -> SurveyQuestionView(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.COMMENT -> SurveyQuestionView2(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.MOOD_SCALE -> WidgetHost(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.RATING -> RatingQuestionView(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.THANK_YOU_SCREEN -> SurveyQuestionView3(wrapper, surveyQuestion, experience)
            SURVEY_WIDGETS.LIKE_DISLIKE -> ThumbsRatingView(wrapper, surveyQuestion, experience)
            null -> return
        }
        view.addView(widget)
        // When the question has an asset, a layout listener is added on the fragment's root layout
        // so the image is handled after the layout pass.
        if (surveyQuestion.asset.isNotEmpty()) {
            experience.binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(SurveyImageLayoutListener(experience, surveyQuestion, wrapper))
        }
    }

    /**
     * Finds the widget for the current root and parses its "props" into a SurveyQuestion. It then
     * starts the show task that matches the root's "type". Types other than full screen, bottom
     * sheet and modal show nothing.
     */
    suspend fun showRootSuspend(taskDetailString: String, shouldAnimate: Boolean) {

        val rootJson = SurveyExperienceHandler.rootJsonById[SurveyExperienceHandler.currentRootId] ?: return

        var displayType = getInt(key = "type", json = rootJson)

        // Picks the variant by variant_index, defaulting to 0, and uses that variant's first
        // widget. If either is missing, typeWidget is empty and widgetId becomes "-1".
        var cfg = getInt(key = "variant_index", json = rootJson) ?: 0
        var typeWidget: JSONObject =
            getJsonArray(key = "variants", json = rootJson)?.let { it.getJsonObjectAt(cfg) }
                ?.let { getJsonArray(key = "widgets", json = it) }?.let { it.getJsonObjectAt(0) } ?: JSONObject()
        val widgetId = getString(key = "id", json = typeWidget) ?: "-1"
        // Looks up the widget's config under "fwi" by widget id. For example, widget "w7" with fwi
        // {"w7": {...}} is merged, but if "w7" is missing, typeWidget becomes an empty object.
        var conf = getJsonObject(key = widgetId, json = getJsonObject("fwi", rootJson) ?: JSONObject())
        typeWidget = if (conf != null) ConfigKeyMapper.mergeVariant(typeWidget, conf) else JSONObject()

        var surveyExperience : SurveyExperience
        if(displayType == DISPLAY_TYPE.Fullscreen.value){
            surveyExperience = SurveyExperience.factory.create(taskDetailString, rootJson.toString(), uniqueKey);
            // Full screen uses a fresh manager, not the shared one. When nothing could be shown
            // (no context, or the activity's state is already saved) the survey stops here.
            val fullScreenFragment = NudgeFragmentManager2.showFullScreen(experienceWrapper = surveyExperience, rootId = currentRootId, attachToTag = uniqueKey) ?: return
            var questionData :SurveyQuestion
            // With no "props", toString gives "null", which Gson turns into null, so the method
            // returns before any show task starts. In the full screen branch this check comes
            // after the fragment is already shown.
            questionData= Gson().fromJson(  getJsonObject(key = "props", json = typeWidget).toString() , SurveyQuestion::class.java) ?: return
            CoroutineScope(Dispatchers.Main).launch {
                // The fragment and the root are passed to the task inside Ref.ObjectRef holders.
                BottomSheetShowTask(surveyExperience, Ref.ObjectRef<NudgeFullScreenFragment?>().apply { element = fullScreenFragment }, this@SurveyExperienceHandler, questionData, Ref.ObjectRef<JSONObject?>().apply { element = rootJson }, taskDetailString).show()
            }

        }
        else if(displayType == DISPLAY_TYPE.Bottomsheet.value){
            surveyExperience = SurveyExperience.factory.create(taskDetailString, rootJson.toString(), uniqueKey);
            // Uses the shared manager. The safe cast makes the holder's element null when
            // invokeBottomSheet returns anything other than a NudgeBottomDialogFragment.
            val bottomDialogFragment = NudgeFragmentManager2.invokeBottomSheet(getOrCreateExperience(), surveyExperience, uniqueKey, shouldAnimate) as? NudgeBottomDialogFragment
            var questionData :SurveyQuestion
            questionData= Gson().fromJson(  getJsonObject(key = "props", json = typeWidget).toString() , SurveyQuestion::class.java) ?: return
            CoroutineScope(Dispatchers.Main).launch {
                DialogShowTask(surveyExperience, Ref.ObjectRef<NudgeBottomDialogFragment?>().apply { element = bottomDialogFragment }, this@SurveyExperienceHandler, questionData, Ref.ObjectRef<JSONObject?>().apply { element = rootJson }, taskDetailString).show()
            }

        }
        else if(displayType == DISPLAY_TYPE.Modal.value){
            surveyExperience = SurveyExperience.factory.create(taskDetailString, rootJson.toString(), uniqueKey);
            // The safe cast gives ModalShowTask a null result when invokeModal does not return an
            // ExperienceResult.
            val modalResult = NudgeFragmentManager2.invokeModal(getOrCreateExperience(), surveyExperience, uniqueKey, shouldAnimate) as? ExperienceResult
            DebugLogger.debugLog("opacity", (getJsonObject(key = "props", json = typeWidget)?.let {
                getInt(key = "opacity", json = it)
            }).toString()
            )
            var questionData :SurveyQuestion
            questionData= Gson().fromJson(  getJsonObject(key = "props", json = typeWidget).toString() , SurveyQuestion::class.java) ?: return
            CoroutineScope(Dispatchers.Main).launch {
                ModalShowTask(surveyExperience, modalResult, this@SurveyExperienceHandler, questionData, Ref.ObjectRef<JSONObject?>().apply { element = rootJson }, taskDetailString).show()
            }

        }
    }



    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Methods" defaultstate="collapsed">

    //<editor-fold desc="Override Methods">

    override fun trigger(
        context: Context?,
        appTaskId: String?,
        taskName: String?,
        gtsType: Int?,
        event: String,
        taskDetails: JSONObject,
        variants: JSONArray?,
        variantWidget: JSONObject?,
        variantValues: HashMap<String, Any>?,
        userDetails: UserDetails,
        reUsableViewId: String?,
        extras: HashMap<String, Any>?
    ) {


        // Checks the session's stored context, not the context argument, so a valid argument still
        // aborts when the session context is not a FragmentActivity.
        if (NudgeSessionData.context !is FragmentActivity) {
            DebugLogger.logWithSentinel(
                tag = "NudgeFragmentManager",
                message = "Context is not a FragmentActivity. Aborting operation.",
                category = SentinelCategory.UnhandledError,
                subCategory = SentinelSubCategory.UNHANDLED

            )
            return
        }

        NudgeGlobalCallbackManager.registerListener(this)
        // When a nudge fragment is on screen, it is removed and the whole setup runs again 300 ms
        // later in SurveyTriggerDelayCoroutine. This call then returns without showing anything.
        if(NudgeFragmentManager2.isNudgeFragmentShowing()){
            DebugLogger.debugLog("SurveyUI","SurveyUI: trigger: 1")
            NudgeFragmentManager2.removeExistingFragments()

            CoroutineScope(Dispatchers.Main).launch {
                SurveyTriggerDelayCoroutine(taskDetails, variants, variantWidget, variantValues, this@SurveyExperienceHandler).run()
            }
            return
        }
        else{
            DebugLogger.debugLog("SurveyUI","SurveyUI: trigger: 2")

            // Skips the survey while a full screen is showing or an in-app nudge flow is active.
            if (NudgeFragmentManager2.isFullScreenShowing() || NudgeSessionData.inAppNudgesFlow) {
                return
            }
            // Counters and responses are cleared and a new key is made before any root is loaded,
            // so they count only this survey run.
            NudgeSessionData.totalQuestions = 0
            NudgeSessionData.skippedQuestions = 0
            NudgeSessionData.answeredQuestions = 0
            NudgeSessionData.survey_responses = HashMap()
            uniqueKey = UuidGenerator.generateUuid()

        }
        NudgeGlobalCallbackManager.registerListener(this)


        val finalJsonArray = VariantMerger.mergeVariants(taskDetails, variants, variantWidget, variantValues)

        // org.json getString throws JSONException when a root has no "id".
        finalJsonArray.forEachIndexed() { index, json ->
            rootJsonById[json.getString("id")] = json
            surveyDetailsById[json.getString("id")] =
                SurveyDetails(json, index)
        }
        // The first merged root is shown first. An empty merge result throws
        // IndexOutOfBoundsException here.
        currentRootId = finalJsonArray[0].getString("id")

        // Every merged root counts as one question. For example, three roots set totalQuestions to
        // 3.
        NudgeSessionData.totalQuestions = finalJsonArray.size


        DebugLogger.debugLog("SurveyUI","Total Questions: ${NudgeSessionData.totalQuestions}")

        val rootObject = rootJsonById[currentRootId]
        val userEvent = NCM.NUDGE_EXPERIENCE_OPEN

        val callbackData = HashMap<String, Any>()
        // A missing campaign id is sent as the text "null", because the nullable result is
        // converted with toString.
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

        // A missing root is passed as the text "null", which makes JSONObject parsing throw inside
        // postOpenedEvent.
        postOpenedEvent(rootJson = rootObject.toString(), completeJson = taskDetails.toString(), uniqueKey)

        // Stored after the opened event so onEvent and loadRootSuspend can reach the roots and
        // campaign JSON later.
        allRoots =finalJsonArray
        taskDetailsJson = taskDetails.toString()



        // The first root is shown with animation, launched on Main because showRootSuspend creates
        // and shows fragments.
        CoroutineScope(Dispatchers.Main).launch {

           showRootSuspend(taskDetailsJson, true)

        }

    }

    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback) {
            if (event.action == "NEXT_SURVEY_ROOT") {
              // A missing "next_root" gives "", which matches no root, so showRootSuspend returns
              // without showing anything.
              currentRootId = (event.data?.get("next_root") ?: "").toString()
              DebugLogger.debugLog("rootId", currentRootId)

                CoroutineScope(Dispatchers.Main).launch {
                    loadRootSuspend(this@SurveyExperienceHandler,taskDetailsJson)
                }

            }
            else if (event.action == "SKIPPED_ROOT") {
                // Advances to the root after the current one in allRoots order. An unknown current
                // id counts as index 0, so root 1 is shown next. After the last root nothing is shown.
                var nextIndex = (surveyDetailsById[currentRootId]?.index ?: 0) + 1
                // When there is no next root or it has no "id", currentRootId stays the same and
                // nothing new is shown.
                allRoots.getOrNull(nextIndex)?.let { json ->
                    getString( "id", json)?.let {
                        currentRootId = it
                        CoroutineScope(Dispatchers.Main).launch {
                            loadRootSuspend(this@SurveyExperienceHandler,taskDetailsJson)
                        }
                    }
                }
                DebugLogger.debugLog("rootId", currentRootId)

            }
        }
    }



    //</editor-fold>

    //</editor-fold>
}
