/*
 * Renders the selected variant of an app component campaign into a hidden container, reports its
 * scaled size, then puts that container into the host parent. loadSelfUi records the campaign and
 * picks a variant by variant_index. It merges the first widget's entry from the fwi map with that
 * widget and sends an APP_COMPONENT_SIZE event. If a container is given, KinesysUiBuilder fills
 * it, with click handlers that record each click and pass it to AppComponentManager.clickEvaluter.
 * After a short delay on an IO coroutine, a main-thread coroutine clears the parent and adds the
 * container.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The payload's chosen variant needs at least one widget, or the later layer!! throws. When a
 * container is passed, NudgeSessionData.context must be an Activity, because it is cast for
 * generateUi.
 */
fun loadSelfUi(
        data: CampaignData,
        payload: JSONObject,
        container: FrameLayout?,
        pageName: String,
        task: JSONObject?,
        apiMap: HashMap<String, String>?,
        appComponentManager: AppComponentManager,
        parentContainer: ViewGroup
) {
    ExperienceTracker.trackCampaign(
            data.root.toString(),
            data.completeJSON,
    )

    DebugLogger.debugLog("height and width", payload.toString())
    var map = hashMapOf<String, Any>()

    // The container is only made invisible here; it stays out of the parent until the delayed swap
    // at the end.
    container?.visibility = View.INVISIBLE

    // Each read parses payload.toString() into a fresh JSONObject, so these lookups never modify
    // payload.
    val fwi = getJsonObject("fwi", JSONObject(payload.toString()))

    val currentVariantIndex = getInt("variant_index", JSONObject(payload.toString()))
    val currentVariantId = getInt("variant_id", JSONObject(payload.toString()))
    val variantsArray = getJsonArray("variants", JSONObject(payload.toString()))
    val variantCount = variantsArray?.length() ?: 0

    // With variant_index 1 and three variants, element 1 is chosen. An index of 3, a negative
    // index or a missing index falls back to an empty object, which has no widgets.
    val selectedVariant: JSONObject =
            if (currentVariantIndex != null && (0 until variantCount).contains(currentVariantIndex)) {
                variantsArray?.getJsonObjectAt(currentVariantIndex)!!
            } else {
                JSONObject()
            }
    val layers = getJsonArray("widgets", selectedVariant)
    val layer = layers?.getJsonObjectAt(0)

    // Only the first widget's id is used, and it keys into fwi for that widget's stored values; it
    // is null when there is no widget or no id.
    val widgetLayerId = layer?.let { getString("id", it) }

    val foundKeysAndValues =
            if (layer != null && widgetLayerId != null) {
                getJsonObject(widgetLayerId, fwi!!)
            } else null

    // The widget layer is copied through toString before merging, and an absent fwi entry merges
    // as an empty object.
    val content =
            ConfigKeyMapper.mergeVariant(
                    foundKeysAndValues ?: JSONObject(),
                    JSONObject(layer!!.toString())
            )

    val tempConstheight = getJsonObject("props", content)?.let { getInt("constHeight", it) }
    val tempConstwidth = getJsonObject("props", content)?.let { getInt("constWidth", it) }

    var constHeight: Int?
    var constWidth: Int? = null

    // constHeight and constWidth come from the merged props and are scaled against the current
    // Activity; a null context gives 0.
    if (tempConstheight != null) {
        val activity = NudgeSessionData.context as Activity?
        constHeight = activity?.let { ScaleUtils.scaleHeight(tempConstheight, it, false) } ?: 0
        map["height"] = constHeight
    }
    if (tempConstwidth != null) {
        val activity = NudgeSessionData.context as Activity?
        constWidth = activity?.let { ScaleUtils.scaleWidth(tempConstwidth, it, false) } ?: 0
        map["width"] = constWidth
    }
    // The event map always holds the page label, but height and width appear only when props
    // supplied them.
    map["label"] = pageName
    NudgeGlobalCallbackManager.dispatchEvent(
            NudgeInternalCallback("APP_COMPONENT_SIZE", map)
    )

    // Kotlin's toString on a null gives the text "null", so a missing task, id or title becomes
    // that literal string rather than null; the same holds for campaignId and campaignName.
    val taskId = task?.let { getString("id", it) }.toString()
    val toastViewText =
            task?.let { getJsonObject("vars", it) }?.let { getString("s_title", it) }.toString()

    val campaignId = getString("id", payload).toString()
    val campaignName = getString("name", payload).toString()

    if (container != null) {
        KinesysUiBuilder().apply {
            // The button, text, image, container and swipe handlers all record the click with
            // their own element id and then pass target and clickType to clickEvaluter. Timer
            // clicks go through SelfUiClickHandler with the same campaign data and parent.
            generateUi(
                    uiComponents = selectedVariant.toString(),
                    context = NudgeSessionData.context as Activity,
                    containerView = container,
                    taskData = JSONObject(data.completeJSON),
                    taskStatus =
                            synchronized(NudgeSessionData.taskStatus) {
                                // The shared taskStatus map is read under its own lock, and the
                                // result is null when it has no entry for data.taskId.
                                NudgeSessionData.taskStatus[data.taskId]?.let { JSONObject(it) }
                            },
                    extras = null,
                    buttonClickHandler = { buttonId, clickType, target, isProcessing, boolean ->
                        ExperienceTracker.trackClick(
                                data.root.toString(),
                                isProcessing,
                                data.completeJSON,
                                buttonId
                        )
                        appComponentManager.clickEvaluter(target, clickType, data, parentContainer)
                    },
                    textClickHandler = { textId, clickType, target, isProcessing, _ ->
                        ExperienceTracker.trackClick(
                                data.root.toString(),
                                isProcessing,
                                data.completeJSON,
                                textId
                        )
                        appComponentManager.clickEvaluter(target, clickType, data, parentContainer)
                    },
                    imageClickHandler = { imageId, clickType, target, isProcessing, _ ->
                        ExperienceTracker.trackClick(
                                data.root.toString(),
                                isProcessing,
                                data.completeJSON,
                                imageId
                        )
                        appComponentManager.clickEvaluter(target, clickType, data, parentContainer)
                    },
                    containerClickHandler = {
                        containerId,
                        clickType,
                        target,
                        isProcessing,
                        isCloseContainer ->
                        ExperienceTracker.trackClick(
                                data.root.toString(),
                                isProcessing,
                                data.completeJSON,
                                containerId
                        )
                        appComponentManager.clickEvaluter(target, clickType, data, parentContainer)
                    },
                    swipeClickHandler = { widgetId, clickType, target, isProcessing, _ ->
                        ExperienceTracker.trackClick(
                                data.root.toString(),
                                isProcessing,
                                data.completeJSON,
                                widgetId
                        )
                        appComponentManager.clickEvaluter(target, clickType, data, parentContainer)
                    },
                    timerClickHandler = SelfUiClickHandler(data, appComponentManager, parentContainer),
                    customData = apiMap ?: HashMap(),
                    _rootId = campaignId,
                    _rootName = campaignName,
                    _taskId = taskId,
                    _taskName = toastViewText,
                    onUIRendered = ShowContainerAction(container),
                    templateData = fwi,
                    rootJson = payload,
            )
        }
    }

    // Waits 10 ms when platformEnum is ANDROID and 50 ms otherwise before the swap.
    CoroutineScope(Dispatchers.IO).launch {
        DebugLogger.debugLog("ACMP", "-1")
        // For example, with platformEnum equal to ANDROID's ordinal, the swap starts after about
        // 10 ms; any other value logs the platform and waits 50 ms.
        if (NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal) {
            delay(10)
        } else {
            DebugLogger.debugLog("Platform", NudgeSessionData.platform)
            delay(50)
        }
        DebugLogger.debugLog("ACMP", "0")
        // Swap the rendered container into the parent on the main thread
        if (container != null) CoroutineScope(Dispatchers.Main).launch {
            // Removing every existing child first leaves the parent holding only this container; a
            // null container skips this block, so the parent keeps its old children.
            parentContainer.removeAllViews()
            // Off Android the views are removed, the coroutine suspends another 10 ms, and only
            // then is the container added.
            if (NudgeSessionData.platformEnum != PLATFORM.ANDROID.ordinal) delay(10)
            DebugLogger.debugLog("ACMP", "1")
            parentContainer.addView(
                    container
            )
        }
    }
}
