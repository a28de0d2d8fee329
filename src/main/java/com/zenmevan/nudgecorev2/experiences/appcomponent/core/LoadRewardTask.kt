/*
 * Fetches the API responses described by the root JSON's "api" array, waits on a background thread
 * until each one has answered or been skipped, then renders the first variant on the main thread
 * into the view tagged with label. A CountDownLatch sized to the array length is shared with each
 * SelfUiApiCallback. Each entry counts down once, either in its callback or straight away when no
 * request could be built, so the waiting thread is released after all entries are accounted for.
 * Responses collect in apisData, which KinesysUiBuilder receives as customData, along with rewards
 * as extras and the "fwi" object as templateData. Under React Native an "app_component_loaded"
 * event is also dispatched.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.ParamNameChecks
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

data class LoadRewardTask(
    private val rootJson: String,
    private val label: String,
    private val rewards : JSONObject,
) {

    /**
     * Returns as soon as the requests are sent and the waiting thread is started; all view work
     * happens later on the main thread.
     */
    fun run() {
        val root = JSONObject(rootJson)
        val apisArray = getJsonArray("api", root)
        val apisData = HashMap<String, String>()
        // A missing "api" array gives a count of zero, so the latch starts open and the UI is
        // built without waiting.
        val totalApis = apisArray?.length() ?: 0
        val latch = CountDownLatch(totalApis)

        apisArray?.let { array ->
            for (i in 0 until totalApis) {
                // Each array entry is used as a key into the config JSON from FontRepository; if
                // the repository or its config is null, request stays null and the entry takes the
                // immediate countdown branch.
                val apiObj = array.get(i)
                val request = FontRepository.getInstance()
                    ?.getConfigJson()
                    ?.let { getJsonObject(apiObj.toString(), it) }
                debugLog("custom APIs4", FontRepository.getInstance()?.getConfigJson().toString())
                val builtRequest = request?.let { ApiRequests.buildRequest(it) }
                if (builtRequest != null) {
                    debugLog("custom APIs2", array.toString())
                    // The entry's string form serves both as the request id and as the key under
                    // which SelfUiApiCallback stores the response, so customData keys match the
                    // "api" entries.
                    ApiRequests.sendRequest(builtRequest, (apiObj.toString()), SelfUiApiCallback(apisData, apiObj.toString(), latch))
                } else {
                    // Even if no request, count down to avoid blocking
                    latch.countDown()
                }
            }
        }

        // Waits for all API responses before building the UI
        Thread {
            try {
                // If the thread is interrupted, the error is logged and the UI is still built with
                // whatever responses have arrived so far.
                latch.await()
            } catch (e: InterruptedException) {
                debugLog("LatchError", "Interrupted while waiting for APIs", e)
            }
            // View lookup and UI building must run on the main thread, so the work is handed from
            // the worker thread to Dispatchers.Main.
            CoroutineScope(Dispatchers.Main).launch {
                debugLog("App Component Tag", label.toString())
                val fwj = getJsonObject("fwi", JSONObject(rootJson.toString()))
                val variantsArray = getJsonArray("variants", JSONObject(rootJson.toString()))
                // Only the first variant is rendered; with no variants an empty object is passed
                // to the builder.
                val variantObj = if (variantsArray != null && variantsArray.length() > 0) {
                    variantsArray?.getJsonObjectAt(0)!!
                } else {
                    JSONObject()
                }

                // Scale factors are refreshed before building, so sizes follow the current
                // application context.
                NudgeSessionData.applicationContext?.let {
                    ScaleUtils.updateScaleFactors(it)
                }

                // The session context must be an Activity or null; any other type makes this cast
                // throw ClassCastException.
                val activityContext = NudgeSessionData.context as Activity?

                val parentView = activityContext?.findViewById<ViewGroup>(android.R.id.content)
                // If no view under the content root carries label as its tag, nothing is rendered
                // and no event is sent.
                val targetView = parentView?.findViewWithTag<ViewGroup>(label)


                if (targetView != null) {
                    // This launch is queued behind the current main-thread block, so the React
                    // Native event below is dispatched before generateUi runs.
                    CoroutineScope(Dispatchers.Main).launch {
                        val activity = NudgeSessionData.context as Activity?
                        if (activity != null) {
                            // Each click handler passed here only checks its id, click type and
                            // action through ParamNameChecks; no tracking or click evaluation is
                            // attached to this component.
                            KinesysUiBuilder().generateUi(
                                variantObj.toString(),
                                activity,
                                targetView,
                                buttonClickHandler = { swipeId,clickType,action, someId,animation ->
                                    ParamNameChecks.checkNotNullPairs(
                                        swipeId, "swipeId",
                                        clickType, "clicktype",
                                        action, "target"
                                    )
                                },
                                textClickHandler = { swipeId,clickType,action, someId,animation ->
                                    ParamNameChecks.checkNotNullPairs(
                                        swipeId, "swipeId",
                                        clickType, "clicktype",
                                        action, "target"
                                    )
                                },
                                imageClickHandler = { imageId,clickType,action, someId,animation ->
                                    ParamNameChecks.checkNotNullPairs(
                                        imageId, "imageId",
                                        clickType, "clicktype",
                                        action, "target"
                                    )
                                },
                                containerClickHandler = { containerId,clickType,action, someId,animation ->
                                    ParamNameChecks.checkNotNullPairs(
                                        containerId, "containerId",
                                        clickType, "clicktype",
                                        action, "target"
                                    )
                                },
                                timerClickHandler = { id, clickType, action, someId, animation ->
                                    ParamNameChecks.checkNotNullPairs(
                                        id, "id",
                                        clickType, "clicktype",
                                        action, "target"
                                    )
                                },
                                 swipeClickHandler = { swipeId,clickType,action, someId,animation ->
                                     ParamNameChecks.checkNotNullPairs(
                                         swipeId, "swipeId",
                                         clickType, "clicktype",
                                         action, "target"
                                     )
                                 },
                                isAsync = false,
                                extras = rewards,
                                customData = apisData,
                                templateData = fwj,
                                rootJson = JSONObject(rootJson)
                            )
                        }
                    }

                    // Only when platformEnum is REACT_NATIVE is an "app_component_loaded" event sent with
                    // screen name "RN".
                    if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal) {
                        val extras = HashMap<String, Any>()
                        // The event payload is a single entry whose value names the event.
                        extras["1_TO_5"] = "app_component_loaded"
                        val callback = NudgeInternalCallback(
                            "RN",
                            extras
                        )

                        NudgeGlobalCallbackManager.dispatchEvent(callback)

                    }
                }
            }
        }.start()
    }
}
