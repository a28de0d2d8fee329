package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields are read when a click is handled, not when a handler is set up, so container,
 * analyticsJson and actionProps must be assigned before the first click to reach
 * ClickTracker.trackClick.
 */
class KinesysUiBuilder {

    var container: ViewGroup? = null
    var attributes: HashMap<String, String> = HashMap()
    var dataArray: JSONArray? = null
    var taskClickJson: JSONObject? = null
    var analyticsJson: JSONObject? = null
    var actionProps: JSONObject? = null

    /**
     * Only "EVENT" acts here, tracking target as the event name. "STREAK_REPAIR" and "SUBMIT_FORM"
     * are accepted with no action so they don't log as unknown. Any other type is only logged.
     */
    fun handleClickType(clickType: String, target: String, taskId: String, rootId: String) {
        when (clickType) {
            "EVENT" -> {
                Nudge.getInstance().track((target))
            }
            "STREAK_REPAIR" -> {}
            "SUBMIT_FORM" -> {}
            else -> {
                DebugLogger.debugLog("KINESYS","Unknown click type: $clickType")
            }
        }
    }

    // Copy button click: reports the click, copies the resolved text to the clipboard
    // and optionally shows the resolved toast message.
    internal fun handleCopyClick(
        finalClickType: String,
        target: Ref.ObjectRef<String>,
        context: Context,
        updatedJsonObject: Ref.ObjectRef<JsonObject>,
        imageComponent: ImageComponent,
        tempClick: JSONObject?,
        taskId: String,
        position: Ref.ObjectRef<Int?>,
        templateDataArray: JSONArray?,
        userDataMap: JSONObject?,
        defaultDataMap: JSONObject?,
        customParams: HashMap<String, String>,
        clickEvent: String?,
        rootId: String,
        secondaryTempClick: JSONObject?,
        taskName: String,
        rootDisplayName:String,
        imageclicks: ((slotIdentity: String, clickType: String, target: String, index: Int, shouldClose: Boolean) -> Unit),
        index: Int,
        view: View?
        ){
        (updatedJsonObject.element.getAsJsonObject("props")
            ?.get("copyText")?.asString?.let { raw ->
                TemplateResolver.resolve(taskId, raw,
                    position.element,
                    templateDataArray,
                    userDataMap,
                    defaultDataMap
                )
            } ?: Pair("", "")).let {
                // A missing copyText resolves to Pair("", ""), so the clipboard gets an empty
                // string rather than stale text. Only the first value of the resolved pair is
                // kept.
                imageComponent.props.copyText = it.first
            }

        val clipBoard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip takes copyText as resolved just above. It is only placed on the clipboard after
        // tracking and the callback have run.
        val clip = ClipData.newPlainText("Copied To Clipboard", imageComponent.props.copyText)

        val widgetName = updatedJsonObject.element
            .getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"

        tempClick?.let {
            ClickTracker.trackClick(
                actionJson = it,
                taskId = taskId,
                position = position.element,
                templateDataArray = templateDataArray,
                userDataMap = userDataMap,
                defaultDataMap = defaultDataMap,
                customParams = customParams,
                clickType = finalClickType,
                analyticsJson = analyticsJson,
                actionProps = actionProps,
                container = container
            )
        }
        ClickTracker.trackEvent(taskId, customParams, clickEvent)
        // The Gson object is re-serialised into an org.json JSONObject so the
        // getJsonObject/getJsonArray helpers can read props.clicks. A missing props or clicks
        // gives null and skips addSecondaryClicks.
        val secondaryClicks = getJsonObject("props", JSONObject(updatedJsonObject.element.toString()))
            ?.let { getJsonArray("clicks", it) }

        secondaryClicks?.let {
            addSecondaryClicks(it, taskId, rootId)
        }

        secondaryTempClick?.let {
            ClickTracker.trackInteraction(taskId, it)
        }

        val componentId = updatedJsonObject.element.get("id")?.asString ?: ""

        // The same eight keys are sent by every handler in this class, with "NOT AVAILABLE" and ""
        // as the fallbacks for name and id.
        val eventData: HashMap<String, Any?> = hashMapOf(
            "CLICK_TYPE" to finalClickType,
            "TARGET" to target.element.toString(),
            "CAMPAIGN_ID" to taskId,
            "CAMPAIGN_NAME" to taskName,
            "DISPLAY_ID" to rootId,
            "DISPLAY_NAME" to rootDisplayName,
            "WIDGET_NAME" to widgetName,
            "WIDGET_ID" to componentId
        )

        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, eventData)
        )
        // Unlike the other handlers, this callback always runs, not only when clickTracking is
        // set. The click type is fixed to "COPY_INTENT" and the copied text is passed in place of
        // target.element.
        imageclicks.invoke(
            imageComponent.id,
            "COPY_INTENT",
            imageComponent.props.copyText!!,
            index,
            imageComponent.props.closeRoot
        )
        // The clipboard is written after the CTA event and the callback, so an exception in either
        // leaves the clipboard unchanged.
        clipBoard.setPrimaryClip(clip)
        (updatedJsonObject.element
            .getAsJsonObject("props")?.get("toastMessage")?.asString
            ?.let { rawValue ->
                TemplateResolver.resolve(
                    taskId,
                    rawValue,
                    position.element,
                    templateDataArray,
                    userDataMap,
                    defaultDataMap
                )
            } ?: Pair("", "")).let {
                // toastMessage is resolved with the same position and data maps as copyText. A
                // missing key gives an empty message.
                imageComponent.props.toastMessage = it.first
            }
        DebugLogger.infoLog("Copy Button Clicked", "Here")
        // showToast is compared with true, so null counts as false.
        if (imageComponent.props.showToast == true) {
            Toast.makeText(context, imageComponent.props.toastMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Steps run in this order: secondary clicks, interaction, event, then trackClick. The click is
     * tracked against interactionTemplate, not a tempClick.
     */
    internal fun handleContainerClick(
        finalClickType: String,
        target: Ref.ObjectRef<String>,
        updatedJsonObject: Ref.ObjectRef<JsonObject>,
        taskId: String,
        rootId: String,
        secondaryTempClick: JSONObject?,
        position: Ref.ObjectRef<Int?>,
        templateDataArray: JSONArray?,
        userDataMap: JSONObject?,
        defaultDataMap: JSONObject?,
        customParams: HashMap<String, String>,
        clickEvent: Ref.ObjectRef<String?>,
        interactionTemplate: JSONObject?,
        taskName: String,
        rootDisplayName: String,
        clickTracking: JSONObject?,
        containerClick: ((slotIdentity: String, clickType: String, target: String, index: Int, shouldClose: Boolean) -> Unit),
        containerComponent: ContainerComponent,
        index: Int,
        view: View?
    ){

        // CLICK_TYPE and TARGET are set first. The campaign, display and widget fields are added
        // just before dispatch.
        val eventData: HashMap<String, Any?> = hashMapOf(
            "CLICK_TYPE" to finalClickType,
            "TARGET" to target.element.toString()
        )
        val secondaryClicks = getJsonObject("props", JSONObject(updatedJsonObject.element.toString()))
            ?.let { getJsonArray("clicks", it) }

        secondaryClicks?.let {
            addSecondaryClicks(it, taskId, rootId)
        }

        secondaryTempClick?.let {
            ClickTracker.trackInteraction(taskId, it)
        }

        ClickTracker.trackEvent(
            taskId = taskId,
            customParams = customParams,
            clickEvent = clickEvent.element
        )

        // interactionTemplate is logged even when null, in which case the log shows "null".
        DebugLogger.infoLog("InteractionViews", interactionTemplate.toString())

        interactionTemplate?.let {
            ClickTracker.trackClick(
                actionJson = it,
                taskId = taskId,
                position = position.element,
                templateDataArray = templateDataArray,
                userDataMap = userDataMap,
                defaultDataMap = defaultDataMap,
                customParams = customParams,
                clickType = finalClickType,
                analyticsJson = analyticsJson,
                actionProps = actionProps,
                container = container
            )
        }
        val widgetName = updatedJsonObject.element
            .getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
        val componentId = updatedJsonObject.element.get("id")?.asString ?: ""
        eventData["CAMPAIGN_ID"] = taskId
        eventData["CAMPAIGN_NAME"] = taskName
        eventData["DISPLAY_ID"] = rootId
        eventData["DISPLAY_NAME"] = rootDisplayName
        eventData["WIDGET_NAME"] = widgetName
        eventData["WIDGET_ID"] = componentId
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, eventData)
        )
        // The CTA event above is dispatched even when clickTracking is null. Only this callback
        // depends on it.
        clickTracking?.let {
            containerClick.invoke(
                containerComponent.id,
                finalClickType,
                target.element,
                index,
                containerComponent.props.closeRoot
            )
        }
    }

    /**
     * Order: trackClick, event, secondary clicks, interaction, CTA event, then the callback.
     */
    internal fun handleImageClick(
        finalClickType: String,
        target: Ref.ObjectRef<String>,
        updatedJsonObject: Ref.ObjectRef<JsonObject>,
        tempClick: JSONObject?,
        taskId: String,
        position: Ref.ObjectRef<Int?>,
        templateDataArray: JSONArray?,
        userDataMap: JSONObject?,
        defaultDataMap: JSONObject?,
        customParams: HashMap<String, String>,
        clickEvent: String?,
        rootId: String,
        secondaryTempClick: JSONObject?,
        taskName: String,
        rootDisplayName: String,
        clickTracking: JSONObject?,
        imageclicks: ((slotIdentity: String, clickType: String, target: String, index: Int, shouldClose: Boolean) -> Unit),
        imageComponent: ImageComponent,
        index: Int,
        view: View?
    ){
        val eventData: HashMap<String, Any?> = hashMapOf(
            "CLICK_TYPE" to finalClickType,
            "TARGET" to target.element.toString()
        )

        val widgetName = updatedJsonObject.element
            .getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"

        tempClick?.let {
            ClickTracker.trackClick(
                actionJson = it,
                taskId = taskId,
                position = position.element,
                templateDataArray = templateDataArray,
                userDataMap = userDataMap,
                defaultDataMap = defaultDataMap,
                customParams = customParams,
                clickType = finalClickType,
                analyticsJson = analyticsJson,
                actionProps = actionProps,
                container = container
            )
        }
        // clickEvent arrives here as a plain String, while the container and timer handlers read
        // it from a Ref at click time.
        ClickTracker.trackEvent(
            taskId = taskId,
            customParams = customParams,
            clickEvent = clickEvent
        )
        val secondaryClicks = getJsonObject("props", JSONObject(updatedJsonObject.element.toString()))
            ?.let { getJsonArray("clicks", it) }

        secondaryClicks?.let {
            addSecondaryClicks(it, taskId, rootId)
        }

        secondaryTempClick?.let {
            ClickTracker.trackInteraction(taskId, it)
        }

        val componentId = updatedJsonObject.element.get("id")?.asString ?: ""

        eventData["CAMPAIGN_ID"] = taskId
        eventData["CAMPAIGN_NAME"] = taskName
        eventData["DISPLAY_ID"] = rootId
        eventData["DISPLAY_NAME"] = rootDisplayName
        eventData["WIDGET_NAME"] = widgetName
        eventData["WIDGET_ID"] = componentId
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, eventData)
        )
        // With no clickTracking the click is still tracked and reported, but imageclicks is not
        // invoked and closeRoot has no effect.
        clickTracking?.let {
            imageclicks.invoke(
                imageComponent.id,
                finalClickType,
                target.element,
                index,
                imageComponent.props.closeRoot
            )
        }
    }

    /**
     * Secondary clicks are added before trackEvent here, the reverse of the image and copy
     * handlers.
     */
    internal fun handleTimerClick(
        finalClickType: String,
        target: Ref.ObjectRef<String>,
        updatedJsonObject: Ref.ObjectRef<JsonObject>,
        tempClick: JSONObject?,
        taskId: String,
        position: Ref.ObjectRef<Int?>,
        templateDataArray: JSONArray?,
        userDataMap: JSONObject?,
        defaultDataMap: JSONObject?,
        customParams: HashMap<String, String>,
        rootId: String,
        clickEvent: Ref.ObjectRef<String?>,
        secondaryTempClick: JSONObject?,
        taskName: String,
        rootDisplayName: String,
        clickTracking: JSONObject?,
        timerclick: ((slotIdentity: String, clickType: String, target: String, index: Int, shouldClose: Boolean) -> Unit),
        counterTimer: CountdownTimer,
        index: Int,
        view: View?
    ){
        val eventData: HashMap<String, Any?> = hashMapOf(
            "CLICK_TYPE" to finalClickType,
            "TARGET" to target.element.toString()
        )

        val widgetName = updatedJsonObject.element
            .getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"


        tempClick?.let {
            ClickTracker.trackClick(
                actionJson = it,
                taskId = taskId,
                position = position.element,
                templateDataArray = templateDataArray,
                userDataMap = userDataMap,
                defaultDataMap = defaultDataMap,
                customParams = customParams,
                clickType = finalClickType,
                analyticsJson = analyticsJson,
                actionProps = actionProps,
                container = container
            )
        }
        // A missing props.clicks skips addSecondaryClicks without affecting the rest of the steps.
        val secondaryClicks = getJsonObject("props", JSONObject(updatedJsonObject.element.toString()))
            ?.let { getJsonArray("clicks", it) }

        secondaryClicks?.let {
            addSecondaryClicks(it, taskId, rootId)
        }
        ClickTracker.trackEvent(
            taskId = taskId,
            customParams = customParams,
            clickEvent = clickEvent.element
        )
        secondaryTempClick?.let {
            ClickTracker.trackInteraction(taskId, it)
        }

        val componentId = updatedJsonObject.element.get("id")?.asString ?: ""

        eventData["CAMPAIGN_ID"] = taskId
        eventData["CAMPAIGN_NAME"] = taskName
        eventData["DISPLAY_ID"] = rootId
        eventData["DISPLAY_NAME"] = rootDisplayName
        eventData["WIDGET_NAME"] = widgetName
        eventData["WIDGET_ID"] = componentId
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, eventData)
        )
        // The callback carries counterTimer.props.closeRoot as shouldClose. It runs only when
        // clickTracking is present.
        clickTracking?.let {
            timerclick.invoke(
                counterTimer.id,
                finalClickType,
                target.element,
                index,
                counterTimer.props.closeRoot
            )
        }
    }
}
