/*
 * Launches a configured experience for a task and routes the clicks made inside it. trigger merges
 * the task's variants into a map keyed by each root's id and picks the entry for taskId. On a
 * FragmentActivity host it starts FullscreenLaunchCoroutine on the main dispatcher, which may
 * register the experience with the session and then runs ExperienceLauncher on the IO dispatcher.
 * The details, API array, parameter map, cached root and the initially empty fragment slots travel
 * as Ref.ObjectRef boxes, so the launcher works on those same holders. The companion's click
 * handlers close or clear per host type, track the click and then call navigate.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.errorLog
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class ApiRequestHelper : ExperiencePlugin(), NudgeGlobalCallback {

    override val type: Int = 1
    override val id: String?
        get() = null
    override val token: String?
        get() = null

    override fun trigger(
        context: Context?,
        container: String?,
        clickType: String?,
        delay: Int?,
        event: String,
        taskDetails: JSONObject,
        modifiedData: JSONArray?,
        cachedData: JSONObject?,
        extraData: HashMap<String, Any>?,
        userDetails: UserDetails,
        taskId: String?,
        rootParameters: HashMap<String, Any>?
    ) {

        try {

            // Every merged root keyed by its id; a later root with a repeated id overwrites the
            // earlier one, and the whole map is later handed on as the session components.
            val results = hashMapOf<String, JSONObject>()
            val resultOfTarget1 = hashMapOf<String?, String?>()

            // The only entry is rootParameters rendered with toString, or a null value when there
            // is no map; it reaches the launcher through headersRef.
            resultOfTarget1["rootParameters"] = rootParameters?.toString()

            val type = getInt("type", taskDetails)
            // A task of type 13 resets the FontRepository singleton before anything else; if
            // getInstance returns null the reset is skipped.
            if (type == 13) {
                FontRepository.getInstance()?.reset()
            }
            debugLog("findingTime", "reaching at trigger")
            debugLog("Navigating", "to Root1")

            // Registers this helper for global callbacks so that onEvent receives them; this runs
            // on each trigger call.
            NudgeGlobalCallbackManager.registerListener(this)

            val appContext = NudgeSessionData.applicationContext

            // Scale factors are refreshed only when the session has an application context.
            appContext?.let { ScaleUtils.updateScaleFactors(it) }
            debugLog("findingTime", "reaching at trigger1")
            var experience: JSONObject? = null
            var cachedDataFinal: JSONObject? = null
            if (cachedData != null) {
                cachedDataFinal = cachedData
            }
            val finalData =
                VariantMerger.mergeVariants(taskDetails, modifiedData, cachedDataFinal, extraData)
            debugLog("findingTime", "reaching at trigger2")
            for (root in finalData) {
                // JSONObject.getString throws when a root has no id; the outer catch then logs the
                // whole trigger as Root Not Found and nothing is launched or registered.
                results[root.getString("id")] = root
            }

            debugLog("findingTime", "reaching at trigger3 $taskId")

            // A null or unmatched taskId leaves experience null, which selects the
            // session-registration branch below instead of a launch.
            experience = results[taskId]
            val containerAPIs = experience?.let { getJsonArray("api", it) }

            debugLog("custom APIs1", "$containerAPIs")
            var resultOfAllTargetValues: HashMap<String, String>? = null
            var currentApiKey: String? = null
            if (experience != null) {
                (NudgeSessionData.context as? FragmentActivity)?.let {
                    // The launch is fire-and-forget: trigger returns before the coroutine runs, so
                    // failures inside it are handled by FullscreenLaunchCoroutine's own catch, not
                    // by the catch in trigger.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Each Ref box is created fresh here; fragmentManagerRef and fragmentRef
                        // start with a null element, and a missing extraData or modifiedData is
                        // replaced by an empty map or array.
                        FullscreenLaunchCoroutine(
                            helper = this@ApiRequestHelper,
                            userDetails = userDetails,
                            mode = event,
                            widgetId = clickType,
                            experienceId = "$taskId",
                            sessionComponents = results,
                            params = extraData ?: HashMap(),
                            detailsRef = Ref.ObjectRef<JSONObject?>().also { it.element = experience },
                            arrayRef = Ref.ObjectRef<JSONArray?>().also { it.element = containerAPIs },
                            headersRef = Ref.ObjectRef<HashMap<String?, String?>?>().also { it.element = resultOfTarget1 },
                            fragmentManagerRef = Ref.ObjectRef(),
                            fragmentRef = Ref.ObjectRef(),
                            rootRef = Ref.ObjectRef<JSONObject?>().also { it.element = cachedDataFinal },
                            jsonArray = modifiedData ?: JSONArray(),
                            taskDetails = taskDetails
                        ).run()
                    }
                } ?: run {
                    // Without a FragmentActivity as session context nothing is launched or
                    // registered; the error is logged and trigger returns.
                    errorLog(
                        "NudgeFragmentManager",
                        "Context is not a FragmentActivity",
                        SentinelCategory.UnhandledError,
                        SentinelSubCategory.UNHANDLED
                    )
                    return
                }
            } else {
                // With no experience for taskId the components are still added to the session,
                // unless the event is "internal".
                if (event != "internal") {
                    AppComponentManager().addAppComponentToSession(
                        results,
                        event,
                        "$clickType",
                        taskDetails.toString()
                    )
                }
            }

        } catch (e: Exception) {
            errorLog(
                "NudgeFragment",
                "Root Not Found $e",
                e,
                SentinelCategory.ApiValidation.name,
                SentinelSubCategory.TRACK.name
            )
        }

    }

    override fun getCallback(callback: CampaignRouter.Callback2) {
    }

    override fun copyWith(trigger: String?, commit: String?): ExperiencePlugin? {
        return null
    }

    override fun onEvent(event: NudgeCallback) {
        when (event) {
            is NudgeInternalCallback -> {

                when (event.action) {

                    "GLOBAL_CONTAINER_DISMISSED" -> {

                    }

                }

            }
        }
    }

    /**
     * Carries everything trigger gathered; when run, it performs the optional session registration
     * and then hands the same references on to ExperienceLauncher.
     */
    class FullscreenLaunchCoroutine(
        private val helper: ApiRequestHelper,
        private val userDetails: UserDetails,
        private val mode: String,
        private val widgetId: String?,
        private val experienceId: String,
        private val sessionComponents: HashMap<String, JSONObject>,
        private val params: HashMap<String, Any>,
        private val detailsRef: Ref.ObjectRef<JSONObject?>,
        private val arrayRef: Ref.ObjectRef<JSONArray?>,
        private val headersRef: Ref.ObjectRef<HashMap<String?, String?>?>,
        private val fragmentManagerRef: Ref.ObjectRef<NudgeFragmentManager?>,
        private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
        private val rootRef: Ref.ObjectRef<JSONObject?>,
        private val jsonArray: JSONArray,
        private val taskDetails: JSONObject
    ) {
        suspend fun run() {
            try {
                // type is null when detailsRef holds no experience, which skips registration.
                val type = detailsRef.element?.let { getInt("type", it) }
                val fullscreenValue = DISPLAY_TYPE.Fullscreen.value
                // Fullscreen experiences not opened internally are registered with the session first
                if (type != null && type == fullscreenValue && mode != "internal") {
                    DebugLogger.debugLog("opening", "its not internal")
                    AppComponentManager().addAppComponentToSession(
                        sessionComponents,
                        mode,
                        widgetId.toString(),
                        taskDetails.toString()
                    )
                    // Registration is followed by a 500 ms suspension before the launcher starts;
                    // for example, a fullscreen experience opened with mode "click" waits 500 ms,
                    // while mode "internal" or any other display type launches at once.
                    delay(500)
                }
                // The launcher runs in a new IO-dispatcher scope not tied to this coroutine, so
                // run returns once it is started and the catch below never sees launcher failures.
                CoroutineScope(Dispatchers.IO).launch {
                    ExperienceLauncher(
                        helper,
                        userDetails,
                        widgetId,
                        experienceId,
                        mode,
                        params,
                        sessionComponents,
                        detailsRef,
                        arrayRef,
                        headersRef,
                        fragmentManagerRef,
                        fragmentRef,
                        rootRef,
                        jsonArray,
                        taskDetails
                    ).run()
                }
            } catch (e: Exception) {
                DebugLogger.errorLog(
                    "Error",
                    e.toString(),
                    e
                )
            }
        }
    }

    companion object {
        /**
         * Applies transform to each value and keeps the keys; a null map yields null. Example:
         * {"n" to "3"} with a toInt transform gives {"n" to 3}.
         */
        fun transformValues(
            map: Map<String, String>?,
            transform: (String) -> Any
        ): Map<String, Any>? {
            return map?.mapValues { transform(it.value) }
        }

        fun parseUrl(apiData: String): Pair<String, Map<String, String>?> {
            debugLog("ModifiedAPI Api Data", apiData)
            // Splits at the first ? only, so later ? characters stay inside the query. Example:
            // "home?a=1&b=x=y" gives path "home" and {a=1, b=x=y}; with no ? the map is null.
            val split = apiData.split("?", limit = 2)
            val path = split[0]
            val queryMap = if (split.size > 1) {
                val query = split[1]
                // Each pair is split at its first = and the destructuring needs both parts; for a
                // repeated key associate keeps the last value.
                query.split("&").associate { paramStr ->
                    val (key, value) = paramStr.split("=", limit = 2)
                    key to value
                }
            } else {
                null
            }
            return Pair(path, queryMap)
        }

        /**
         * Handles a click in a NudgeFullScreenFragment. CLOSE pops the fragment's back stack and
         * returns without tracking or navigating. For a root element the fragment stack is cleared
         * before navigation: ROOT and STREAK_REPAIR call scheduleStackClear, while CB, EVENT,
         * EXTERNAL_URL and DEEP_LINK call clearFragmentStack; other types, or isRoot not true,
         * leave the stack alone. The click is then tracked and navigate runs with taskId as its
         * event.
         */
        fun dispatchClickWithStreak(
            helper: ApiRequestHelper,
            widgetId: String,
            clickType: String,
            target: String,
            position: Int,
            isRoot: Boolean?,
            data: JSONObject?,
            extraData: HashMap<String, Any>?,
            jsonArray: JSONArray?,
            userDetails: UserDetails,
            taskId: String,
            element: JSONObject?,
            fragment: NudgeFullScreenFragment,
            experience: JSONObject?
        ) {
            if (clickType == "CLOSE") {
                fragment.handleBackStack(widgetId, isRoot)
                return
            }
            when {
                // The manager comes from NudgeFragmentManager.getOrCreate for the current
                // FragmentActivity; if the session context is not one, nothing is cleared.
                clickType == "ROOT" && isRoot == true -> {
                    val fragmentActivity = NudgeSessionData.context as? FragmentActivity
                    val fragmentManager = fragmentActivity?.let {
                        NudgeFragmentManager.getOrCreate(it)
                    }
                    fragmentManager?.scheduleStackClear()
                }

                clickType == "STREAK_REPAIR" && isRoot == true -> {
                    val fragmentActivity = NudgeSessionData.context as? FragmentActivity
                    val fragmentManager = fragmentActivity?.let {
                        NudgeFragmentManager.getOrCreate(it)
                    }
                    fragmentManager?.scheduleStackClear()
                }

                (clickType == "CB" || clickType == "EVENT" || clickType == "EXTERNAL_URL" || clickType == "DEEP_LINK") && isRoot == true -> {

                    val fragmentActivity = NudgeSessionData.context as? FragmentActivity
                    val fragmentManager = fragmentActivity?.let {
                        NudgeFragmentManager.getOrCreate(it)
                    }
                    fragmentManager?.clearFragmentStack()
                }
            }

            // Tracking receives the experience and data as string templates, so an absent value
            // becomes the text "null".
            ExperienceTracker.trackClick("$experience", position, "$data", widgetId)
            navigate(target, clickType, taskId, jsonArray, data, extraData, userDetails, element, experience)
        }

        /**
         * Same flow for an ExperienceResult host: CLOSE dismisses by widget id and returns
         * untracked, ROOT calls onRootSelected before navigation, and a root element dismisses the
         * modal only after navigate has run.
         */
        fun dispatchClickAlt(
            helper: ApiRequestHelper,
            widgetId: String,
            clickType: String,
            target: String,
            position: Int,
            isRoot: Boolean?,
            data: JSONObject?,
            extraData: HashMap<String, Any>?,
            jsonArray: JSONArray?,
            userDetails: UserDetails,
            taskId: String,
            element: JSONObject?,
            fragment: ExperienceResult,
            experience: JSONObject?
        ) {
            if (clickType == "CLOSE") {
                fragment.dismissWithId(widgetId)
                return
            }
            if (clickType == "ROOT") {
                ExperienceResult.onRootSelected(fragment)
            }
            ExperienceTracker.trackClick("$experience", position, "$data", widgetId)
            navigate(target, clickType, taskId, jsonArray, data, extraData, userDetails, element, experience)
            if (isRoot == true) {
                ExperienceResult.dismissModal(fragment)
            }
        }

        /**
         * Same flow for a NudgeBottomDialogFragment: CLOSE only stores the widget id on the
         * fragment and returns, ROOT clears the stored id first, and isRoot true dismisses the
         * dialog after navigation.
         */
        fun dispatchClick(
            helper: ApiRequestHelper,
            widgetId: String,
            clickType: String,
            target: String,
            position: Int,
            isRoot: Boolean?,
            data: JSONObject?,
            extraData: HashMap<String, Any>?,
            jsonArray: JSONArray?,
            userDetails: UserDetails,
            taskId: String,
            element: JSONObject?,
            fragment: NudgeBottomDialogFragment,
            experience: JSONObject?
        ) {
            if (clickType == "CLOSE") {
                fragment.setWidgetId(widgetId)
                return
            }
            if (clickType == "ROOT") {
                NudgeBottomDialogFragment.clearWidgetId(fragment)
            }
            ExperienceTracker.trackClick("$experience", position, "$data", widgetId)
            navigate(target, clickType, taskId, jsonArray, data, extraData, userDetails, element, experience)
            if (isRoot == true) {
                NudgeBottomDialogFragment.dismissInternally(fragment)
            }
        }

        /**
         * Chooses the action by comparing mode with CLICK_TYPE values: deep and external links
         * open target as a URL, ROOT dispatches an internal track for the slot named in target,
         * EVENT tracks target as an event name, and "STREAK_REPAIR" fetches target with a
         * StreakRepairCallback. Any other mode does nothing beyond the debug log.
         */
        fun navigate(
            target: String,
            mode: String,
            event: String,
            jsonArray: JSONArray?,
            data: JSONObject?,
            extraData: HashMap<String, Any>?,
            userDetails: UserDetails,
            element: JSONObject?,
            experience: JSONObject?
        ) {
            debugLog("Navigating", target)
            if (mode == CLICK_TYPE.DEEPLINK.value || mode == CLICK_TYPE.EXTERNAL.value) NudgeActions.openUrl(
                target,
                mode
            )
            else if (mode == CLICK_TYPE.ROOT.value) {
                // Unlike parseUrl, this splits at every ?, reads only the first query part and
                // keeps only pairs with exactly one =. Example: "slot1?n=5&t=x&bad" gives slotId
                // "slot1" and params {n=5 as Int, t="x"}; "bad" is dropped.
                val parts = target.split("?")
                val slotId = parts[0]
                val params = HashMap<String, Any>()
                if (parts.size > 1) {
                    for (part in parts[1].split("&")) {
                        val keyValue = part.split("=")
                        // Only well-formed key=value pairs are kept; numeric values become Ints
                        if (keyValue.size == 2) {
                            params[keyValue[0]] = keyValue[1].toIntOrNull() ?: keyValue[1]
                        }
                    }
                }
                val repo = FontRepository.getInstance()
                // The internal track is sent only when FontRepository has an instance with a
                // non-null service; otherwise navigate returns without acting.
                if (repo != null && repo.getService() != null) NudgeActions.dispatchInternalTrack(
                    data, event, jsonArray, element, extraData, userDetails, slotId, params) else return
            }
            else if (mode == CLICK_TYPE.EVENT.value) NudgeActions.trackEvent(target)
            else if (mode != CLICK_TYPE.CB.value && mode == "STREAK_REPAIR" && data != null) {
                // Nothing is fetched when data yields no id; otherwise the id, the task id passed
                // in as event and the remaining context go into the callback together with the
                // experience.
                getString("id", data)?.also {
                    FontRepository.getInstance()!!.fetch(
                        target,
                        StreakRepairCallback(
                            experience,
                            target,
                            it,
                            event,
                            jsonArray,
                            extraData,
                            userDetails
                        )
                    )
                }
            }
        }
    }

}
