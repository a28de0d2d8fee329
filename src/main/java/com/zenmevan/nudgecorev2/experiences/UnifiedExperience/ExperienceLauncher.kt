/*
 * Opens one experience root once its custom API replies are in. run takes the root from detailsRef
 * and blocks on fetchApis, which sends each listed API and waits on a latch. It then switches to
 * the main thread and shows the root as a floater, bottom sheet, modal or full-screen fragment.
 * The chosen variant is rendered with KinesysUiBuilder, and opened then reports the open event and
 * tracks the campaign. The Ref fields are shared with the click handlers, which is why fragmentRef
 * and fragmentManagerRef are filled before rendering.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.TaskCta
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the root in detailsRef: runs its custom APIs ("api", entries "path?k=v"), then opens it by
 * its display type (floater, bottom sheet, modal, else a full-screen fragment) rendered by Kinesys.
 * The refs are filled here so the click handler sees the fragment once it exists.
 */
class ExperienceLauncher(
    private val helper: ApiRequestHelper,
    private val userDetails: UserDetails,
    private val widgetId: String?,
    private val experienceId: String,
    private val mode: String,
    private val params: HashMap<String, Any>,
    private val sessionComponents: HashMap<String, JSONObject>,
    private val detailsRef: Ref.ObjectRef<JSONObject?>,
    private val arrayRef: Ref.ObjectRef<JSONArray?>,
    private val headersRef: Ref.ObjectRef<HashMap<String?, String?>?>,
    private val fragmentManagerRef: Ref.ObjectRef<NudgeFragmentManager?>,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val rootRef: Ref.ObjectRef<JSONObject?>,
    private val jsonArray: JSONArray,
    private val taskDetails: JSONObject
) {
    /**
     * Everything is in one try, so any failure is logged with the experience id and mode rather
     * than thrown to the caller.
     */
    suspend fun run() {
        try {
            val root = detailsRef.element ?: return
            // fetchApis blocks on a latch, so it runs here on the caller's dispatcher, before the
            // switch to Main.
            val results = fetchApis()
            withContext(Dispatchers.Main) {
                // Nothing is shown unless the session context is a FragmentActivity.
                val activity = NudgeSessionData.context as? FragmentActivity ?: return@withContext
                val type = getInt("type", root)
                if (type == DISPLAY_TYPE.Floater.value) {
                    // The open is reported only when the floater's popup window is actually
                    // showing.
                    if (NudgeFloaterPopup(getString("id", taskDetails).toString(), activity, root, results, taskDetails).popupWindow?.isShowing == true) opened(root, "FLOATER")
                    return@withContext
                }
                // variant_index picks the variant (default 0, so an index of 2 picks the third); a
                // missing array or entry gives an empty object.
                val variant = getJsonArray("variants", root)?.getJsonObjectAt(getInt("variant_index", root) ?: 0) ?: JSONObject()
                when (type) {
                    // Sheet and modal roots open in the shared containers, as the reward presenters do.
                    DISPLAY_TYPE.Bottomsheet.value -> {
                        // A null sheet shows nothing and reports no open.
                        val sheet = NudgeFragmentManager2.showBottomSheet(NudgeFragmentManager2()) ?: return@withContext
                        // Yields so the sheet's view exists before its container is read.
                        delay(10L)
                        val group = sheet.containerView ?: return@withContext
                        // Sheet clicks go to dispatchClick with the sheet, while modal clicks go
                        // to dispatchClickAlt with the modal.
                        render(activity, group, variant, root, results) { w, c, t, p, r ->
                            ApiRequestHelper.dispatchClick(helper, w, c, t, p, r, taskDetails, params, jsonArray, userDetails, experienceId, rootRef.element, sheet, root)
                        }
                        sheet.setTaskAndRootDetails(root, taskDetails)
                        opened(root, "BOTTOMSHEET")
                    }
                    DISPLAY_TYPE.Modal.value -> {
                        val modal = NudgeFragmentManager2.showModal(NudgeFragmentManager2()) ?: return@withContext
                        delay(10L)
                        val group = modal.getContainerView() ?: return@withContext
                        render(activity, group, variant, root, results) { w, c, t, p, r ->
                            ApiRequestHelper.dispatchClickAlt(helper, w, c, t, p, r, taskDetails, params, jsonArray, userDetails, experienceId, rootRef.element, modal, root)
                        }
                        modal.setTaskAndRootDetails(root, taskDetails)
                        opened(root, "MODAL")
                    }
                    else -> {
                        // The refs are filled before render so ActionClickHandler, which holds
                        // fragmentRef, sees this fragment.
                        val manager = NudgeFragmentManager.getOrCreate(activity)
                        fragmentManagerRef.element = manager
                        val fragment = NudgeFullScreenFragment.newInstance(rootId = experienceId)
                        fragmentRef.element = fragment
                        manager.addFullScreenFragment(fragment)
                        // Yields so the fragment's view, and so its page, exists before the attach.
                        delay(10L)
                        // Rendered into an invisible layout that is not yet attached;
                        // RootViewAttachCoroutine then takes it to the fragment.
                        val layout = FrameLayout(activity).apply { visibility = View.INVISIBLE }
                        render(activity, layout, variant, root, results, ActionClickHandler(
                            helper, taskDetails, params, jsonArray, userDetails, experienceId,
                            rootRef, fragmentRef, detailsRef
                        ))
                        RootViewAttachCoroutine(fragmentRef, layout, fragment, detailsRef, taskDetails).run()
                        // Reported only after the attach step.
                        opened(root, "FULLSCREEN")
                    }
                }
            }
        } catch (e: Exception) {
            DebugLogger.errorLog("ExperienceLauncher", "Launch failed for $experienceId ($mode): ${e.message}", e)
        }
    }

    /** Renders the variant with Kinesys, the root's "fwi" as widget state, every click to the handler. */
    private fun render(activity: FragmentActivity, group: ViewGroup, variant: JSONObject, root: JSONObject, results: HashMap<String, String>, handler: TaskCta) {
        // One handler takes every kind of click, and the API results go in as customData. Ids and
        // names pass through Kotlin's toString on nullable values, so a missing value arrives as
        // the text "null".
        KinesysUiBuilder().generateUi(
            uiComponents = variant.toString(),
            context = activity,
            containerView = group,
            taskData = taskDetails,
            taskStatus = rootRef.element,
            buttonClickHandler = handler,
            textClickHandler = handler,
            imageClickHandler = handler,
            containerClickHandler = handler,
            timerClickHandler = handler,
            swipeClickHandler = handler,
            customData = results,
            _rootId = getString("id", root).toString(),
            _rootName = getString("name", root).toString(),
            _taskId = getString("id", taskDetails).toString(),
            _taskName = getJsonObject("vars", taskDetails)?.let { getString("s_title", it) }.toString(),
            templateData = getJsonObject("fwi", root),
            rootJson = root
        )
    }

    /** Tells the listeners the root is open, as the survey does, and posts its OPENED action. */
    private fun opened(root: JSONObject, displayType: String) {
        val data = HashMap<String, Any>()
        // A missing id, vars or s_title becomes the text "null", not an empty value.
        data["CAMPAIGN_ID"] = getString("id", taskDetails).toString()
        data["CAMPAIGN_NAME"] = getJsonObject("vars", taskDetails)?.let { getString("s_title", it) }.toString()
        data["DISPLAY_TYPE"] = displayType
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, data))
        // Tracking receives both the root and the task as JSON text.
        ExperienceTracker.trackCampaign(root.toString(), taskDetails.toString())
    }

    /**
     * Calls every API of the root with its query (after the headers map) as request overrides and
     * waits for all replies; results are keyed by path, failed calls leave no entry.
     */
    private fun fetchApis(): HashMap<String, String> {
        // Results live in a Ref so every ApiResultCallback adds to the same map.
        val results = Ref.ObjectRef<HashMap<String, String>>().also { it.element = HashMap() }
        // With no API list, the result is an empty map and nothing waits.
        val apis = arrayRef.element ?: return results.element
        // One count per entry: skips and failures count down here, and each sent request hands the
        // latch to ApiResultCallback.
        val latch = CountDownLatch(apis.length())
        // A task without an id sends an empty string.
        val taskId = getString("id", taskDetails) ?: ""
        for (i in 0 until apis.length()) {
            try {
                // Splits an entry such as "path?k=v" into its path and query.
                val (path, query) = ApiRequestHelper.parseUrl(apis.get(i).toString())
                val config = FontRepository.getInstance()?.getCustomApiConfigs()?.let { getJsonObject(path, it) }
                // A path with no custom API config is skipped and leaves no result.
                if (config == null) {
                    latch.countDown()
                    continue
                }
                val overrides = HashMap<String, Any?>()
                // Headers go in first and the query after, so a query key replaces a header with
                // the same name; null header keys are dropped.
                headersRef.element?.forEach { (k, v) -> if (k != null) overrides[k] = v }
                // Query values that read as integers become Int, so "5" becomes 5, while "abc"
                // stays text.
                ApiRequestHelper.transformValues(query) { it.toIntOrNull() ?: it }?.let { overrides.putAll(it) }
                val key = Ref.ObjectRef<String>().also { it.element = path }
                ApiRequests.sendRequest(
                    ApiRequests.buildRequest(taskId, config, overrides), path,
                    ApiResultCallback(results, key, latch)
                )
            } catch (e: Exception) {
                DebugLogger.errorLog("ExperienceLauncher", "custom API ${apis.opt(i)}: ${e.message}", e)
                latch.countDown()
            }
        }
        // Blocks until every entry has counted down.
        latch.await()
        DebugLogger.debugLog("custom APIs", results.element.keys.toString())
        return results.element
    }
}
