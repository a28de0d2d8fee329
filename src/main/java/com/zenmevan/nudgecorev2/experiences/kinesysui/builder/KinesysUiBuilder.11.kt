package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import java.util.HashMap
import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Excerpt: this file shows part of the class KinesysUiBuilder. This part holds the CTA click dispatchers.
// Members of the rest of the class that this code uses:
//   addSecondaryClicks(JSONArray, String, String)
class KinesysUiBuilder {
    @JvmField
    var container: ViewGroup? = null

    @JvmField
    var attributes: HashMap<String, String> = HashMap()

    @JvmField
    var activeId: String? = null

    @JvmField
    var containerTag: String? = null

    @JvmField
    var componentsJson: JSONArray? = null

    @JvmField
    var componentJson: JSONObject? = null

    /**
     * Read by the CTA dispatchers on each click and passed on to interaction-view handling, along
     * with analyticsJson and container.
     */
    @JvmField
    var actionProps: JSONObject? = null

    @JvmField
    var analyticsJson: JSONObject? = null

    /**
     * All five dispatchers below have the same body and the same parameter list. A change to one
     * must be made to all of them, or CTA clicks will run and report differently depending on
     * which one is bound.
     */
    companion object {

        // Click listener for a CTA: runs its actions, registers secondary clicks,
        // reports NUDGE_COMPONENT_CTA_CLICK and notifies the enclosing container.
        @JvmStatic
        fun onCtaClickFirst(
            type: String,
            target: Ref.ObjectRef<String>,
            onClickJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            itemsArray: JSONArray?,
            itemJson: JSONObject?,
            parentJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            owner: KinesysUiBuilder,
            rootId: String,
            interactionViews: JSONObject?,
            taskName: String,
            rootName: String,
            containerJson: JSONObject?,
            containerClickHandler: Function5<String, String, String?, Int, String?, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            // Event payload for NUDGE_COMPONENT_CTA_CLICK. The click keys go in first, and the
            // campaign, display and widget keys are added after the actions run.
            val map = HashMap<String, Any>()
            map["CLICK_TYPE"] = type
            // target, index and funcs are Refs read when the click happens, not when the listener
            // was created, so the last value stored before the tap is the one used.
            map["TARGET"] = target.element.toString()
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            // This always runs, whether or not onClickJson was given. It runs after the onClick
            // actions, so funcs sees any effects those actions have.
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            // The Gson tree is turned into text and re-parsed as org.json, because getJsonObject
            // and getJsonArray take an org.json object. It is read through the Ref at click time,
            // so updates to updatedjsonObject after the listener was built are seen here.
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            // If there is no props object or no clicks array, nothing is added as secondary
            // clicks.
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            // This logs the text "null" when there are no interaction views.
            DebugLogger.log("InteractionViews", interactionViews.toString())
            if (interactionViews != null) {
                // actionProps, analyticsJson and container are read from owner at click time, so
                // the values the builder holds at the moment of the tap are passed.
                ClickActionHandler.handleInteractionViews(
                    interactionViews, taskId, index.element, itemsArray, itemJson, parentJson, customData, type,
                    owner.actionProps, owner.analyticsJson, owner.container
                )
            }
            // A missing props object or name falls back to "NOT AVAILABLE". A missing id falls
            // back to an empty string, so both keys are always present in the event map.
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString
                ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = widgetName
            map["WIDGET_ID"] = widgetId
            // The event is sent only after all click actions and interaction views have been
            // handled.
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // The container is notified last, and only when this CTA sits inside a container. It
            // receives the component id, click type, target, position and closeRoot, in that
            // order.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }

        // Click listener for a CTA: runs its actions, registers secondary clicks,
        // reports NUDGE_COMPONENT_CTA_CLICK and notifies the enclosing container.
        @JvmStatic
        fun onCtaClickSecond(
            type: String,
            target: Ref.ObjectRef<String>,
            onClickJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            itemsArray: JSONArray?,
            itemJson: JSONObject?,
            parentJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            owner: KinesysUiBuilder,
            rootId: String,
            interactionViews: JSONObject?,
            taskName: String,
            rootName: String,
            containerJson: JSONObject?,
            containerClickHandler: Function5<String, String, String?, Int, String?, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            val map = HashMap<String, Any>()
            map["CLICK_TYPE"] = type
            map["TARGET"] = target.element.toString()
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            // Same steps, in the same order, as onCtaClickFirst. props is re-read from the Ref at
            // click time.
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            DebugLogger.log("InteractionViews", interactionViews.toString())
            if (interactionViews != null) {
                ClickActionHandler.handleInteractionViews(
                    interactionViews, taskId, index.element, itemsArray, itemJson, parentJson, customData, type,
                    owner.actionProps, owner.analyticsJson, owner.container
                )
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString
                ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = widgetName
            map["WIDGET_ID"] = widgetId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // Only a CTA inside a container notifies it, and only after the event has been sent.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }

        // Click listener for a CTA: runs its actions, registers secondary clicks,
        // reports NUDGE_COMPONENT_CTA_CLICK and notifies the enclosing container.
        @JvmStatic
        fun onCtaClickThird(
            type: String,
            target: Ref.ObjectRef<String>,
            onClickJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            itemsArray: JSONArray?,
            itemJson: JSONObject?,
            parentJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            owner: KinesysUiBuilder,
            rootId: String,
            interactionViews: JSONObject?,
            taskName: String,
            rootName: String,
            containerJson: JSONObject?,
            containerClickHandler: Function5<String, String, String?, Int, String?, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            val map = HashMap<String, Any>()
            map["CLICK_TYPE"] = type
            map["TARGET"] = target.element.toString()
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            // Same steps, in the same order, as onCtaClickFirst. props is re-read from the Ref at
            // click time.
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            DebugLogger.log("InteractionViews", interactionViews.toString())
            if (interactionViews != null) {
                ClickActionHandler.handleInteractionViews(
                    interactionViews, taskId, index.element, itemsArray, itemJson, parentJson, customData, type,
                    owner.actionProps, owner.analyticsJson, owner.container
                )
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString
                ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = widgetName
            map["WIDGET_ID"] = widgetId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // Only a CTA inside a container notifies it, and only after the event has been sent.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }

        // Click listener for a CTA: runs its actions, registers secondary clicks,
        // reports NUDGE_COMPONENT_CTA_CLICK and notifies the enclosing container.
        @JvmStatic
        fun onCtaClickFourth(
            type: String,
            target: Ref.ObjectRef<String>,
            onClickJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            itemsArray: JSONArray?,
            itemJson: JSONObject?,
            parentJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            owner: KinesysUiBuilder,
            rootId: String,
            interactionViews: JSONObject?,
            taskName: String,
            rootName: String,
            containerJson: JSONObject?,
            containerClickHandler: Function5<String, String, String?, Int, String?, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            val map = HashMap<String, Any>()
            map["CLICK_TYPE"] = type
            map["TARGET"] = target.element.toString()
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            // Same steps, in the same order, as onCtaClickFirst. props is re-read from the Ref at
            // click time.
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            DebugLogger.log("InteractionViews", interactionViews.toString())
            if (interactionViews != null) {
                ClickActionHandler.handleInteractionViews(
                    interactionViews, taskId, index.element, itemsArray, itemJson, parentJson, customData, type,
                    owner.actionProps, owner.analyticsJson, owner.container
                )
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString
                ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = widgetName
            map["WIDGET_ID"] = widgetId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // Only a CTA inside a container notifies it, and only after the event has been sent.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }

        // Click listener for a CTA: runs its actions, registers secondary clicks,
        // reports NUDGE_COMPONENT_CTA_CLICK and notifies the enclosing container.
        @JvmStatic
        fun onCtaClickFifth(
            type: String,
            target: Ref.ObjectRef<String>,
            onClickJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            itemsArray: JSONArray?,
            itemJson: JSONObject?,
            parentJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            owner: KinesysUiBuilder,
            rootId: String,
            interactionViews: JSONObject?,
            taskName: String,
            rootName: String,
            containerJson: JSONObject?,
            containerClickHandler: Function5<String, String, String?, Int, String?, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            val map = HashMap<String, Any>()
            map["CLICK_TYPE"] = type
            map["TARGET"] = target.element.toString()
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            // Same steps, in the same order, as onCtaClickFirst. props is re-read from the Ref at
            // click time.
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            DebugLogger.log("InteractionViews", interactionViews.toString())
            if (interactionViews != null) {
                ClickActionHandler.handleInteractionViews(
                    interactionViews, taskId, index.element, itemsArray, itemJson, parentJson, customData, type,
                    owner.actionProps, owner.analyticsJson, owner.container
                )
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString
                ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = widgetName
            map["WIDGET_ID"] = widgetId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // Only a CTA inside a container notifies it, and only after the event has been sent.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }
    }
}
