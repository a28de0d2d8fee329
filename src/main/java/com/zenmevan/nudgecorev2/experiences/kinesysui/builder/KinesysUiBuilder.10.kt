package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import org.json.JSONArray
import org.json.JSONObject

internal class KinesysUiBuilder {

    private lateinit var componentJson: JSONObject
    private var componentArray: JSONArray? = null
    private var customData = HashMap<String, String>()
    private val componentList = mutableListOf<JsonObject>()
    private var animating = false
    private var container: ViewGroup? = null
    /**
     * Must be assigned before flushQueue runs with a non-empty componentList. Otherwise reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onComplete: () -> Unit
    /**
     * analyticsJson, actionProps and container are passed into every handleInteractions call
     * below. If they are unset, null is passed.
     */
    private var analyticsJson: JSONObject? = null
    private var actionProps: JSONObject? = null

    companion object {
        /**
         * Runs the click's side effects, then dispatches NUDGE_COMPONENT_CTA_CLICK. Only when
         * payload is non-null does it call textClickHandler with comp.id, type, target, index1 and
         * comp.props.closeRoot. primaryJson feeds handleInteractions and extraJson feeds
         * handleEvents.
         */
        private fun handleTextClick(
            type: String,
            target: String,
            primaryJson: JSONObject?,
            taskId: String,
            index: Int?,
            arrayJson: JSONArray?,
            secondaryJson: JSONObject?,
            tertiaryJson: JSONObject?,
            customData: HashMap<String, String>,
            handler: KinesysUiBuilder,
            funcs: String?,
            extraJson: JSONObject?,
            updatedjsonObject: JsonObject,
            taskName: String,
            rootId: String,
            rootName: String,
            payload: JSONObject?,
            textClickHandler: (String, String, String, Int, Boolean) -> Unit,
            comp: TextComponent,
            index1: Int,
            rootViews: View
        ) {
            val metaData = HashMap<String,Any>()
            // This map becomes the NUDGE_COMPONENT_CTA_CLICK callback data. All five handlers fill
            // the same eight keys, so keep them aligned when adding one.
            metaData["CLICK_TYPE"] = type
            metaData["TARGET"] = target.toString()
            primaryJson?.let {
                ClickTracker.handleInteractions(
                    it, taskId, index, arrayJson, secondaryJson, tertiaryJson, customData, type,
                    handler.analyticsJson,
                    handler.actionProps,
                    handler.container
                )
            }
            ClickTracker.executeFuncs(taskId, customData, funcs)
            extraJson?.let {
                ClickTracker.handleEvents(taskId,it)
            }
            // getAsJsonObject returns null when "props" is absent. In that case the name falls
            // back to "NOT AVAILABLE", and a missing id falls back to an empty string, so no
            // metaData value is null.
            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""
            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId

            // The Gson tree is reserialized into org.json because getJsonObject and getJsonArray
            // take a JSONObject. A missing "props" or "clicks" yields null, and then no secondary
            // clicks are added.
            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                // Secondary clicks are registered before the CTA event is dispatched and before
                // textClickHandler receives closeRoot.
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name,metaData))
            // payload only gates the callback; its contents are never read here.
            payload?.let {
                textClickHandler.invoke(comp.id, type, target.toString(), index1, comp.props.closeRoot)
            }
        }

        /**
         * Container clicks route the JSON the opposite way from text clicks: primaryJson goes to
         * handleEvents and extraJson to handleInteractions. handleButtonClick uses the same
         * routing, so change the two together.
         */
        private fun handleContainerClick(
            type: String,
            target: String,
            primaryJson: JSONObject?,
            taskId: String,
            index: Int?,
            arrayJson: JSONArray?,
            secondaryJson: JSONObject?,
            tertiaryJson: JSONObject?,
            customData: HashMap<String, String>,
            funcs: String?,
            updatedjsonObject: JsonObject,
            handler: KinesysUiBuilder,
            rootId: String,
            extraJson: JSONObject?,
            taskName: String,
            rootName: String,
            payload: JSONObject?,
            containerClickHandler: (String, String, String, Int, Boolean) -> Unit,
            comp: ContainerComponent,
            index1: Int,
            rootViews: View
        ) {
            val metaData = HashMap<String, Any>()
            metaData["CLICK_TYPE"] = type
            metaData["TARGET"] = target.toString()
            primaryJson?.let {
                ClickTracker.handleEvents(taskId, it)
            }
            ClickTracker.executeFuncs(taskId, customData, funcs)
            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            // extraJson is logged before the null check, so an absent value logs the text "null".
            DebugLogger.debugLog("InteractionViews", extraJson.toString())
            extraJson?.let {
                ClickTracker.handleInteractions(
                    it, taskId, index, arrayJson, secondaryJson, tertiaryJson, customData, type,
                    handler.analyticsJson,
                    handler.actionProps,
                    handler.container,
                )
            }

            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""

            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId


            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_COMPONENT_CTA_CLICK.name, metaData
                )
            )
            payload?.let {
                containerClickHandler.invoke(comp.id, type, target.toString(), index1, comp.props.closeRoot)
            }
        }

        /**
         * This handler takes no payload, so swipeClickHandler is always invoked after the CTA
         * event. The other handlers call their callback only when payload is non-null.
         */
        private fun handleSwipeClick(
            primaryJson: JSONObject?,
            taskId: String,
            index: Int?,
            arrayJson: JSONArray?,
            secondaryJson: JSONObject?,
            tertiaryJson: JSONObject?,
            customData: HashMap<String, String>,
            ctype: String,
            handler: KinesysUiBuilder,
            funcs: String?,
            updatedjsonObject: JsonObject,
            rootId: String,
            extraJson: JSONObject?,
            target: String,
            taskName: String,
            rootName: String,
            swipeClickHandler: (String, String, String, Int, Boolean) -> Unit,
            comp: TextComponent,
            index1: Int,
            rootViews: View
        ) {
            primaryJson?.let {
                ClickTracker.handleInteractions(
                    it, taskId, index, arrayJson, secondaryJson, tertiaryJson, customData, ctype,
                    handler.analyticsJson,
                    handler.actionProps,
                    handler.container
                )
            }
            ClickTracker.executeFuncs(taskId, customData, funcs)

            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            extraJson?.let {
                ClickTracker.handleEvents(taskId, it)
            }

            val metaData = HashMap<String,Any>()
            metaData["CLICK_TYPE"] = ctype
            metaData["TARGET"] = target.toString()

            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""
            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId

            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name,metaData))
            swipeClickHandler.invoke(comp.id, ctype, target.toString(), index1, comp.props.closeRoot)
        }

        /**
         * Same routing as handleContainerClick: primaryJson goes to handleEvents, and extraJson
         * goes to handleInteractions tagged with type.
         */
        private fun handleButtonClick(
            primaryJson: JSONObject?,
            taskId: String,
            index: Int?,
            arrayJson: JSONArray?,
            secondaryJson: JSONObject?,
            tertiaryJson: JSONObject?,
            customData: HashMap<String, String>,
            funcs: String?,
            updatedjsonObject: JsonObject,
            handler: KinesysUiBuilder,
            rootId: String,
            extraJson: JSONObject?,
            type: String,
            target: String,
            taskName: String,
            rootName: String,
            payload: JSONObject?,
            buttonClickHandler: (String, String, String, Int, Boolean) -> Unit,
            comp: TextComponent,
            index1: Int,
            rootViews: View
        ) {
            primaryJson?.let {
                ClickTracker.handleEvents(taskId, it)
            }
            ClickTracker.executeFuncs(taskId, customData, funcs)

            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            DebugLogger.debugLog("InteractionViews", extraJson.toString())
            extraJson?.let {
                ClickTracker.handleInteractions(
                    it, taskId, index, arrayJson, secondaryJson, tertiaryJson, customData, type,
                    handler.analyticsJson,
                    handler.actionProps,
                    handler.container
                )
            }

            val metaData = HashMap<String,Any>()
            metaData["CLICK_TYPE"] = type
            metaData["TARGET"] = target.toString()

            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""

            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId


            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, metaData))
            payload?.let {
                buttonClickHandler.invoke(comp.id, type, target.toString(), index1, comp.props.closeRoot)
            }
        }

        /**
         * onComplete is invoked only when componentList has entries, so that is the only path that
         * needs the lateinit assigned. animating is cleared either way, so an empty flush still
         * ends the animating state.
         */
        private fun flushQueue(handler: KinesysUiBuilder) {
            if (handler.componentList.isNotEmpty()) {
                handler.onComplete.invoke()
            }
            handler.animating = false
        }
        private fun enqueue(handler: KinesysUiBuilder, arrayJson: JSONArray, position: JSONObject) {
            handler.applyCompVars(arrayJson, position, false)
        }

        /**
         * Same steps as handleTextClick, except the "clicks" array is queued after metaData is
         * filled rather than before. Both still queue it before the CTA event and the callback.
         */
        private fun handleTextTap(
            type: String,
            target: String,
            primaryJson: JSONObject?,
            taskId: String,
            index: Int?,
            arrayJson: JSONArray?,
            secondaryJson: JSONObject?,
            tertiaryJson: JSONObject?,
            customData: HashMap<String, String>,
            handler: KinesysUiBuilder,
            funcs: String?,
            extraJson: JSONObject?,
            updatedjsonObject: JsonObject,
            taskName: String,
            rootId: String,
            rootName: String,
            payload: JSONObject?,
            textClickHandler: (String, String, String, Int, Boolean) -> Unit,
            comp: TextComponent,
            index1: Int,
            rootViews: View
        ) {
            val metaData = HashMap<String,Any>()
            metaData["CLICK_TYPE"] = type
            metaData["TARGET"] = target.toString()
            primaryJson?.let {
                ClickTracker.handleInteractions(
                    it, taskId, index, arrayJson, secondaryJson, tertiaryJson, customData,type,
                    handler.analyticsJson,
                    handler.actionProps,
                    handler.container,
                )
            }
            ClickTracker.executeFuncs(taskId,customData,funcs)
            extraJson?.let {
                ClickTracker.handleEvents(taskId, it)
            }
            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""

            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId


            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback
                    (NCM.NUDGE_COMPONENT_CTA_CLICK.name, metaData)
            )
            payload?.let {
                textClickHandler.invoke(comp.id, type, target.toString(), index1, comp.props.closeRoot)
            }
        }
    }
}
