/*
 * Shows campaign app components inside host screens and handles their clicks.
 * addAppComponentToSession stores each component id of a type-5 root in
 * NudgeSessionData.appComponents and then calls loadUI. loadUI finds every ViewGroup tagged with
 * that id and hands each one to loadSelfUI. loadSelfUI dispatches an open event, picks the variant
 * whose id matches the stored root, and fetches that variant's GET APIs one at a time on IO. It
 * then renders into a fresh FrameLayout on Android, or passes the variant to loadSelfUi for other
 * platforms. getAppComponentSize and loadReward read the same shared campaign data, so a component
 * id must be stored before any of these methods can do anything with it.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.JsonStringListener
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own; every method reads or writes the shared NudgeSessionData maps or the
 * repository singleton.
 */
class AppComponentManager {
    /**
     * For each root whose type is 5, maps every id in its app_component_ids array to a
     * CampaignData built from the task id, event, root id, completeTask and the root's full JSON,
     * then tries to load that component at once. If a later root lists the same component id, its
     * entry replaces the earlier one. Roots of other types, and type-5 roots without the array,
     * are skipped.
     */
    fun addAppComponentToSession(rootMap: HashMap<String, JSONObject>, event: String, taskId: String, completeTask: String) {
        DebugLogger.debugLog("App Components", NudgeSessionData.appComponents.toString())

        rootMap.forEach { (k, v) ->
            val fid = getInt("type", v)
            if (fid == 5) {
                val root = rootMap[k]
                val componentList = root?.let { getJsonArray("app_component_ids", it) }
                val len = componentList?.length()
                if (len != null) {
                    for (i in 0 until len) {
                        if(root!= null){
                            // root.getString here is the org.json member, so every type-5 root is
                            // expected to carry an id.
                            NudgeSessionData.appComponents[componentList.optString(i)] = CampaignData(taskId, event, root.getString("id"), completeTask, root.toString())
                        }

                        // Called for every listed id; it renders only if the entry is now stored
                        // and the activity's content view exists.
                        loadUI(componentList.optString(i))
                    }
                }
            }
        }
        DebugLogger.debugLog("App Components", NudgeSessionData.appComponents.toString())
    }


    /**
     * Routes a click by its mode string; target is read as a URL, a request path, an event name or
     * a route with query params, depending on the mode. Modes that match no branch do nothing.
     */
    fun clickEvaluter(target: String, mode: String, campaignData: CampaignData? = null, view: View? = null) {
        when (mode) {
            // DEEPLINK and EXTERNAL share one branch; openUrl receives the mode to tell them
            // apart.
            CLICK_TYPE.DEEPLINK.value, CLICK_TYPE.EXTERNAL.value -> {
                NudgeActions.openUrl(target, mode)
            }

            "STREAK_REPAIR" -> {
                // Posts to target only when campaign data is given and its complete JSON has an
                // id. A successful response that carries its own id is stored in taskStatus under
                // that id, the same map the ROOT branch reads by task id.
                if(campaignData != null){
                    val taskDetails = JSONObject(campaignData.completeJSON)
                    if (getString("id", taskDetails) != null) {
                        val repo = FontRepository.getInstance()
                        repo?.postRequest(target, object : JsonStringListener {
                            override fun onFailure(error: String) {
                                DebugLogger.debugLog("Streak Repair", "Failed")
                            }

                            override fun onSuccess(response: String?) {
                                if (response != null) {
                                    DebugLogger.debugLog("Streak Repair", "Success")
                                    val rsp = JSONObject(response)
                                    val taskid = getString("id", rsp)
                                    if (taskid != null) {
                                        // taskStatus is locked on every read and write here
                                        // because this callback and the ROOT branch can touch it
                                        // from different threads.
                                        synchronized (NudgeSessionData.taskStatus) {
                                            NudgeSessionData.taskStatus[taskid] = response
                                        }
                                    }
                                }
                            }

                        })
                    }
                }

            }
            CLICK_TYPE.ROOT.value -> {
                val repo = FontRepository.getInstance()
                val user = repo?.getUserDetails()
                if (user != null && campaignData != null) {
                    // For target "claim?amount=50&code=A1", type is "claim" and params become
                    // amount=50 as an Int and code="A1" as a String. Pairs without exactly one '='
                    // are dropped, and any text after a second '?' is ignored.
                    val split = target.split("?")
                    val type = split[0]

                    val params = HashMap<String, Any>()
                    if (split.size > 1) {
                        val paramsList = split[1].split("&")
                        paramsList.forEach {
                            val values = it.split("=")
                            if (values.size == 2) {
                                val value = values[1]
                                // Numeric strings become Int, so "007" becomes 7; values outside
                                // Int range stay strings.
                                params[values[0]] = value.toIntOrNull() ?: value
                            }
                        }
                    }

                    val root = JSONObject(campaignData.completeJSON)
                    val customName = campaignData.eventName
                    // inputData stays null until some status has been stored under this campaign's
                    // task id.
                    val inputData = synchronized(NudgeSessionData.taskStatus) {
                        val json = NudgeSessionData.taskStatus[campaignData.taskId]
                        if (json != null) JSONObject(json) else null
                    }

                    // Sends the root JSON, event name, stored status, user, route type and parsed
                    // params to the internal track.
                    NudgeActions.dispatchInternalTrack(root, customName, null, inputData, null, user, type, params)
                }
            }

            CLICK_TYPE.EVENT.value -> {
                NudgeActions.trackEvent(target)
            }

            CLICK_TYPE.CB.value -> {

            }
            CLICK_TYPE.CLOSE.value -> {
                // CLOSE hides the view only when platformEnum is ANDROID.
                if (NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal) {
                    view?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns 1 as soon as the label has a stored campaign, before any view is found, and 0
     * otherwise. The search and render are posted, so they run later on the UI thread that owns
     * the content view.
     */
    fun loadUI(label: String): Int {
        DebugLogger.debugLog("App Component Tag", label)

        NudgeSessionData.applicationContext?.let {
            // Scale factors are refreshed before any later size math reads them.
            ScaleUtils.updateScaleFactors(it)
        }
        NudgeSessionData.appComponents[label]?.let {
            // NudgeSessionData.context must be null or an Activity for this cast to succeed.
            val activity = NudgeSessionData.context as Activity?
            val original = activity?.findViewById<ViewGroup>(android.R.id.content)
            if (original != null) {
                original.post {
                    // Searches all nested ViewGroups, so one component id can render into several
                    // host containers, each with its own loadSelfUI call.
                    val views = findAllViewGroupsWithTag(original, label)
                    for (view in views) {
                        if (view != null) {
                            loadSelfUI(label, view)
                        } else {
                            DebugLogger.debugLog("App Components", "Not Found")
                        }
                    }

                    val framelayout = original.findViewWithTag<ViewGroup>(label)
                }
            }
            return 1
        }
        val infoBag = HashMap<String, Any?>()
        infoBag["tag"] = label
        return 0
    }

    /**
     * Renders one component into view. With no stored campaign for the label, it dispatches
     * NUDGE_EXPERIENCE_HIDDEN with the tag and returns 0. Otherwise it returns 1 at once and does
     * the work later, in a posted block and then in coroutines.
     */
    fun loadSelfUI(label: String, view: ViewGroup): Int {
        DebugLogger.debugLog("App Component Tag", label)

        NudgeSessionData.applicationContext?.let {
            ScaleUtils.updateScaleFactors(it)
        }
        val appComponent = NudgeSessionData.appComponents[label]
        if (appComponent != null) {
            val activity = NudgeSessionData.context as Activity?
            val original = activity?.findViewById<ViewGroup>(android.R.id.content)
            if (original != null) {
                original.post {
                    DebugLogger.debugLog("App Components", "Found")
                    // The open event carries the task id, the vars.s_title title, and the root's
                    // id and name. A missing title or name is sent as the text "null" because
                    // toString is called on a null value.
                    val eventBag = HashMap<String, Any?>()

                    eventBag.put("CAMPAIGN_ID", appComponent.taskId)
                    val vars = getJsonObject("vars", JSONObject(appComponent.completeJSON))
                    val name = vars?.let { getString("s_title", it) }

                    eventBag.put("CAMPAIGN_NAME", name.toString())
                    eventBag.put("DISPLAY_ID", appComponent.rootId)
                    eventBag.put("DISPLAY_NAME", getString("name", JSONObject(appComponent.root)).toString())

                    eventBag.put("COMPONENT_ID", label)
                    eventBag.put("DISPLAY_TYPE", " BANNER")

                    val context = NudgeSessionData.context as Activity?
                    val frameLayout: FrameLayout? = if (context != null) {
                        FrameLayout(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }
                    } else {
                        null
                    }
                    // The open event goes out before any variant is matched or any API is fetched.
                    val eventBus = NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, eventBag)
                    NudgeGlobalCallbackManager.dispatchEvent(eventBus)
                    val repo = FontRepository.getInstance()
                    val api = repo?.getCampaignJson(appComponent.taskId)
                    val variants = api?.let {
                        // The campaign JSON is merged with no overrides; only variants whose id
                        // equals the stored rootId are rendered.
                        VariantMerger.mergeVariants(
                            api,
                            null,
                            null,
                            null
                        )
                    }
                    variants?.forEach { v ->
                        if (getString("id", v) == appComponent.rootId) {
                            DebugLogger.debugLog("AppCmp", appComponent.rootId + " for task " + appComponent.taskId + " for label " + label)
                            val apis = getJsonArray("api", v)
                            DebugLogger.debugLog("custom APIs", apis.toString())
                            val apiData: HashMap<String, String> = HashMap()
                            // apiData is filled by request callbacks on IO and read only after
                            // every request has been waited on.
                            CoroutineScope(Dispatchers.IO).launch {
                                // Fills the campaign placeholders of an API path or query value
                                fun String.replaceCampaignData(appComponentID: String, appComponent: CampaignData, actionId: String): String {
                                    // With taskId "t1", rootId "r9" and component "banner", the
                                    // string "get/CAMPAIGN_ID?c=COMPONENT_ID" becomes
                                    // "get/t1?c=banner". Replacements run in this order, so a
                                    // substituted value that contains a later placeholder is
                                    // replaced as well.
                                    var result = this
                                    result = result.replace("CAMPAIGN_ID", appComponent.taskId)
                                    result = result.replace("ROOT_ID", appComponent.rootId)
                                    result = result.replace("COMPONENT_ID", appComponentID)
                                    result = result.replace("ACTION_ID", actionId)
                                    return result
                                }

                                // Fills placeholders in the path and in each query value but not
                                // in the keys, then rebuilds the query in its original order.
                                // Callers pass rootId as the action id, so ACTION_ID becomes the
                                // root id.
                                fun getModifiedAPI(apiData: String, appComponentID: String, appComponent: CampaignData, rootid: String): String {
                                    val (apiPath, queryParams) = parseApiData(apiData)

                                    val modifiedPath = apiPath.replaceCampaignData(appComponentID, appComponent, rootid)

                                    val modifiedQueryParams = modifyQueryParamsValues(queryParams) { value ->
                                        value.replaceCampaignData(appComponentID, appComponent, rootid)
                                    }

                                    return if (modifiedQueryParams.isNullOrEmpty()) {
                                        modifiedPath
                                    } else {
                                        modifiedPath + "?" + modifiedQueryParams.entries.joinToString("&") { "${it.key}=${it.value}" }
                                    }
                                }

                                // Each api entry has a type and a list of ids; one request is made
                                // per id, and only entries typed "get" or "GET" are requested.
                                val apiMaxCount = apis?.length() ?: 0
                                for (index in 0 until apiMaxCount) {
                                    val apiEntry = apis?.getJsonObjectAt(index) ?: continue
                                    val type = getString("type", apiEntry)
                                    val apiIds = getJsonArray("ids", apiEntry)
                                    val apiIdsMaxCount = apiIds?.length() ?: 0
                                    for (id in 0 until apiIdsMaxCount) {
                                        val apiId = apiIds?.getString(id)
                                        DebugLogger.debugLog("custom APIs4", type + " : " + apiId)

                                        if (type == "get" || type == "GET") {
                                            // Type "get" with id "balance" gives the path
                                            // "get/balance" before placeholders are filled.
                                            val api1 = getModifiedAPI(type + "/" + apiId, label, appComponent, appComponent.rootId)
                                            val taskid = getString("id", JSONObject(appComponent.completeJSON))
                                            // The status key joins the current user id and the API
                                            // id with '#'.
                                            val statusKey = "${NudgeSessionData.userId}#$apiId"
                                            // Blocking on the latch until this request's callback
                                            // fires makes the requests run one after another. It
                                            // also means apiData is complete before rendering
                                            // starts.
                                            val latch = CountDownLatch(1)

                                            FontRepository.getInstance()?.getRequest(api1, type, taskid, false, statusKey, object : JsonStringCallback {
                                                override fun onFailure(error: String) {
                                                    DebugLogger.debugLog("custom APIs3", "failed "+ error)
                                                    latch.countDown()

                                                }
                                                override fun onSuccess(response: String) {
                                                    if (response != null){
                                                        apiData.put(apiId.toString(), response)
                                                    }

                                                    DebugLogger.debugLog("custom APIs2", response.toString())

                                                    latch.countDown()

                                                }
                                            })

                                            latch.await()
                                        }
                                    }
                                }
                                DebugLogger.debugLog("custom APIs3", apiData.toString())

                                // s_render names the widget to draw; without it nothing is
                                // rendered and the host view keeps its current children.
                                val renderRootId = getString("s_render", v)
                                DebugLogger.debugLog("custom APIs5 renderedjsonroot", renderRootId.toString())
                                if (renderRootId != null) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // On Android the host is cleared and given the new
                                        // container, and WidgetHelper draws s_render into it with
                                        // the fetched API data and tracking off.
                                        if (NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal && frameLayout != null) {
                                            view.removeAllViews()
                                            view.addView(frameLayout)
                                            WidgetHelper.render(
                                                id = renderRootId,
                                                isTrack = false,
                                                taskId = appComponent.taskId,
                                                root = view,
                                                selfViewGroup = frameLayout,
                                                tag = appComponent.rootId,
                                                apisData = apiData
                                            )
                                        } else {
                                            // Hybrid hosts (Flutter, React Native) take the selected
                                            // variant, sized and swapped in by loadSelfUi.
                                            loadSelfUi(appComponent, v, frameLayout, label, JSONObject(appComponent.completeJSON), apiData, this@AppComponentManager, view)
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
            return 1
        }else{
            val infoBag = HashMap<String, Any?>()
            infoBag["tag"] = label
            val eventBus = NudgeUICallback(NCM.NUDGE_EXPERIENCE_HIDDEN.name, infoBag)
            NudgeGlobalCallbackManager.dispatchEvent(eventBus)

        }


        return 0
    }

    // Returns the scaled (height, width) of the first widget of the component's selected variant
    fun getAppComponentSize(label: String): Pair<Int, Int> {
        // Both stay 0 when the label is unknown, no variant matches, or the matched variant has no
        // first widget. If several variants share the root id, the last one that has a widget
        // wins.
        var height = 0
        var width = 0
        val appComponent = NudgeSessionData.appComponents[label]
        val api = appComponent?.let {
            FontRepository.getInstance()?.getCampaignJson(
                it.taskId)
        }
        val variants = api?.let {
            VariantMerger.mergeVariants(
                api,
                null,
                null,
                null
            )
        }
        variants?.forEach { v ->
            if (appComponent != null && getString("id", v) == appComponent.rootId) {

                val fwiJson = getJsonObject("fwi", JSONObject(v.toString()))

                // variant_index selects from the variants array; a missing or out-of-range index
                // gives an empty object with no widgets, so that entry is skipped.
                val variantIndex = getInt("variant_index", JSONObject(v.toString()))
                val variants = getJsonArray("variants", JSONObject(v.toString()))


                val variant = if (variantIndex != null && variantIndex in 0 until (variants?.length() ?: 0)){
                    variants?.getJsonObjectAt(variantIndex)!!
                }else{
                    JSONObject()
                }
                val widgets = getJsonArray("widgets", variant)
                val firstWidget = widgets?.getJsonObjectAt(0)
                if (firstWidget == null) return@forEach


                // The first widget is merged with its fwi entry keyed by the widget's id, and
                // constHeight and constWidth are read from the merged props.
                val dataMap = ConfigKeyMapper.mergeVariant(
                    JSONObject(firstWidget.toString()),
                    firstWidget?.let { getString("id", it) }?.let { getJsonObject(it, fwiJson!!) }!!
                )

                height = getJsonObject("props", dataMap)?.let { getInt("constHeight", it) } ?: 0
                width = getJsonObject("props", dataMap)?.let { getInt("constWidth", it) } ?: 0
                // Raw sizes are scaled against the current activity; without an Activity context
                // both become 0.
                height = (NudgeSessionData.context as Activity?)?.let { ScaleUtils.scaleHeight(height, it, false) } ?: 0
                width = (NudgeSessionData.context as Activity?)?.let { ScaleUtils.scaleWidth(width, it, false) } ?: 0

            }

        }
        return Pair(height, width)
    }

    /**
     * Returns at once. The responses are written into rewards, keyed by API id, only after every
     * call has finished on IO. Failed calls add no key. LoadRewardTask then renders the
     * component with them.
     */
    fun loadReward(label: String, rootJson: String, rewards: JSONObject) {
        CoroutineScope(Dispatchers.IO).launch {
            // Ids in the root's api array are used directly as request paths with GET. With an
            // empty or missing array the latch starts at 0, so await returns at once and
            // LoadRewardTask still runs with rewards unchanged.
            val root = JSONObject(rootJson)
            val taskid = getString("id", root)
            val apis = getJsonArray("api", root)
            var apisData = HashMap<String, String>()
            val apiMaxCount = apis?.length() ?: 0
            // Counted down once per API call, whether it succeeds or fails
            val latch = CountDownLatch(apiMaxCount)
            for (index in 0 until apiMaxCount) {
                val apiId: Any = apis!!.get(index)
                val repo = FontRepository.getInstance()
                // Counts down even when no request is made, so await can still return.
                if (repo == null) {
                    latch.countDown()
                    continue
                }
                repo.getRequest(apiId.toString(), "GET", taskid, false, "${NudgeSessionData.userId}#$apiId", object : JsonStringCallback {
                    override fun onFailure(error: String) {
                        DebugLogger.debugLog("custom APIs3", "failed "+ error)
                        latch.countDown()

                    }
                    override fun onSuccess(response: String) {
                        if (response != null){
                            apisData.put(apiId.toString(), response)
                        }
                        latch.countDown()
                    }
                })
            }
            latch.await()
            // A fetched key that already exists in rewards overwrites the existing value.
            apisData.forEach { (key, value) -> rewards.put(key, value) }
            DebugLogger.debugLog("custom APIs3", "$label : $rewards")
            // run is called directly on the IO coroutine thread rather than posted to the UI
            // thread.
            LoadRewardTask(rootJson, label, rewards).run()
        }
    }

    /**
     * Depth-first search comparing tags with equals. The root itself is never tested, and a
     * matching group is still searched, so nested tagged groups are all returned, parents before
     * children.
     */
    fun findAllViewGroupsWithTag(root: ViewGroup, tag: Any): List<ViewGroup> {
        val result = mutableListOf<ViewGroup>()
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                if (child.tag == tag) {
                    result.add(child)
                }
                result.addAll(findAllViewGroupsWithTag(child, tag))
            }
        }
        return result
    }

    /**
     * A null map returns null; keys are kept and only values pass through transform.
     */
    fun modifyQueryParamsValues(queryParams: Map<String, String>?, transform: (String) -> String): Map<String, String>? {
        return queryParams?.map { (key, value) ->
            key to transform(value)
        }?.toMap()
    }


     /**
      * Splits only at the first '?' and each pair at its first '=', so "get/x?a=1&b=2=3" gives
      * path "get/x" with a="1" and b="2=3". With no '?' the map is null, and a repeated key keeps
      * its last value.
      */
     fun parseApiData(apiData: String): Pair<String, Map<String, String>?> {
         DebugLogger.debugLog("ModifiedAPI Api Data",apiData)
        val parts = apiData.split("?", limit = 2)
        val apiPath = parts[0]
        val queryParams = parts.getOrNull(1)?.split("&")?.associate {
            val (key, value) = it.split("=", limit = 2)
            key to value
        }
        return Pair(apiPath, queryParams)
    }


}
