package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.NudgeWidget
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns widget JSON into views inside a container. It also holds the per-render context (page,
 * tag, ids, interaction and analytics data) that widget builders and click handling read.
 */
class KinesysUiBuilder {

    private var isAnimating = false
    var container: ViewGroup? = null
    val dataMap = HashMap<String, String>()
    lateinit var pageName: String
    lateinit var containerTag: String
    lateinit var pendingRootName: String
    lateinit var activeId: String
    var interactionArray: JSONArray? = null
    var componentJSON: JSONObject? = null
    private var onComplete: (() -> Unit)? = null
    private val componentList = ArrayList<String>()
    private val handler = Handler(Looper.getMainLooper())
    var analyticsJson: JSONObject? = null
    var actionProps: JSONObject? = null
    private var stateJson: JSONObject? = null

    /**
     * Renders each widget in order into container. A widget that throws at any step is skipped,
     * and the rest still render. stateJson must be set before this runs; if it is null, the !!
     * throws for every widget and nothing renders.
     */
    fun renderWidgets(isLast: Boolean, isInteractive: Boolean, attributes: HashMap<String, Any>, removeTime: Int?, size: Int?, parentJSON: JSONObject?, parentComp: JSONObject?, widgets: JsonArray, interactionViews: JSONObject?, completion: (()->Unit)?, context: Context, container: ViewGroup, backComp: JSONObject?, onButtonEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onTextEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onImageEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeProgress: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeTimer: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onContainerEvent: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, containerCount: Int?, isChildContainer: Boolean, retryCount: Int, isAnimated: Boolean) {

       for (data in widgets) {

         try {
                 val JO1 = data.asJsonObject

            // Make an explicit copy to avoid original mutation
           val widgetId = data.asJsonObject.get("id").asString
            val json = JSONObject(JO1.toString())
            // Per-widget overrides are looked up in stateJson by the widget's id and merged over
            // the copy. If the lookup gives null, the !! throws and the catch below skips this
            // widget.
            val overrideJson= getJsonObject(widgetId,stateJson!!)
            val updatedJson = ConfigKeyMapper.mergeVariant(json, overrideJson!!)

            // Every widget leaves this step with a "widgets" key, an empty array for leaves, so
            // code reading children never finds the key missing.
            if(!updatedJson.has("widgets")){
               updatedJson.put("widgets",JSONArray() )
            }

            if(data.asJsonObject.get("id").asString == "3") {
                DebugLogger.debugLog("json data 1",data.asJsonObject.toString())
                DebugLogger.debugLog("json data 2",getJsonObject(widgetId,stateJson!!)!!.toString())
                DebugLogger.debugLog("json data 3",updatedJson.toString())

            }

          // The merge works on org.json, while the widget builders take Gson objects, so the
          // merged result is converted back here.
          val rootObj = ConfigKeyMapper.toJsonObject(updatedJson)

            // A widget without an integer "type" throws here and is skipped.
            val type = rootObj.get("type").asInt

            val gsonO = Gson()

          // Each type value maps to exactly one builder. A type that matches no branch renders
          // nothing and raises no error.
          if (type == NudgeWidget.Text.value) {

                    bindTextUi(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onTextEvent,isInteractive,type)
                } else if (type == NudgeWidget.TextInput.value) {

                        showText(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onTextEvent,isInteractive,type)
                } else if (type == NudgeWidget.Swipe.value) {

                    bindSwipeUi(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,swipeEvent,isInteractive,type)
                } else if (type == NudgeWidget.Countdown.value) {

                    addTimer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,swipeTimer,type)
                } else if (type == NudgeWidget.Button.value) {

                    renderButton(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,
                        pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,isInteractive,type)
                } else if (type == NudgeWidget.Image.value) {

                    buildImageComponent(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onImageEvent,isInteractive,type)
                } else if (type == NudgeWidget.ShareButton.value) {

                    showShare(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onImageEvent,isInteractive,type)
                } else if (type == NudgeWidget.CopyButton.value) {

                    buildCopyComponent(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onImageEvent,isInteractive,type)
                } else if (type == NudgeWidget.RiveWidget.value) {
                    // Rive widgets are not rendered here
                    continue

                } else if (type == NudgeWidget.Container.value || type == NudgeWidget.EmptyState.value || type==NudgeWidget.CarouselSlide.value || type== NudgeWidget.StepItem.value
                    || type== NudgeWidget.ListItem.value) {
                    DebugLogger.debugLog("RIVE","RIVE")

                    // Container-like types get the event callbacks, completion, parent JSON and
                    // size so they can render their own children in turn.
                    addContainer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if ( type ==NudgeWidget.Step.value) {

                     renderStep(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.List.value || type== NudgeWidget.StepContainer.value) {
                      DebugLogger.debugLog("UI Generator", "StepConatiner")

                    addList(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp)
                } else if (type == NudgeWidget.GridContainer.value) {

                    renderGridContainer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp)
                } else if (type == NudgeWidget.GridItem.value) {

                    bindListItemUi(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.ScrollContainer.value) {
                    renderScroll(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.ProgressBar.value) {

                    showProgressBar(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,swipeProgress,isInteractive,type)
                } else if (type == NudgeWidget.ScratchCard.value) {

                    showScratchCard(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size,isAnimated)
                } else if (type == NudgeWidget.Select.value) {

                    renderSelect(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.Carousel.value) {

                    renderCarousel(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,isInteractive,type,isLast,parentJSON,parentComp)

                } else if (type == NudgeWidget.CustomHTML.value) {

                    addCustomHtml(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,backComp,interactionViews,attributes,context,container,isInteractive,isLast)
                }
            } catch (e: Exception) {
                // A widget that fails to render is skipped
            }
        }

    }


    /**
     * Queues a task name for flushQueue. Only the first task added to an empty list, with no pass
     * already scheduled, posts a flush. Later tasks just join the list and rely on that pass.
     * componentList has no locking, so call this on the main thread, where the posted flush runs.
     */
    fun enqueueTask(task: String) {

        val wasEmpty = componentList.isEmpty()
        componentList.add(task)

        // Start processing if it wasn't already
        if (wasEmpty && !isAnimating) {
            isAnimating = true
            // The 100 ms delay lets tasks enqueued in quick succession join the same pass instead
            // of each posting its own.
            handler.postDelayed({ flushQueue() }, 100)
        }
    }
    companion object{
        /**
         * Handles a click on a widget inside a container: campaign and custom-data tracking,
         * secondary clicks, interaction tracking, the global CTA event, then the container
         * callback. Ref parameters are read through .element at call time, so they carry the
         * caller's latest values.
         */
        private fun dispatchClick(
            type: String, target: Ref.ObjectRef<String>,
            interactionObJ: JSONObject?, taskId: String,
            index: Ref.ObjectRef<Int?>, interactionJSON: JSONArray?, json: JSONObject?,
            updatedJson: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String>,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            builder: KinesysUiBuilder,
            rootId: String, interactionViews: JSONObject?,
            taskName: String, rootName: String,
            backComp: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            capsule: ContainerComponent,
            position: Int,
            container: View
        ) {
            // extraData is the payload for NUDGE_COMPONENT_CTA_CLICK. CLICK_TYPE and TARGET are
            // set first, and the campaign, display and widget keys are added after tracking.
            val extraData = HashMap<String, Any>()
            extraData["CLICK_TYPE"] = type
            extraData["TARGET"] = target.element.toString()

            // Campaign tracking needs the interaction object, so it is skipped when there is none.
            if (interactionObJ != null) {
            ClickTracker.trackCampaign(taskId,interactionObJ)
            }
            val pageIdC = index.element

            ClickTracker.trackCustomData(taskId, customData,funcs.element)

            // The Gson widget is reparsed into org.json to read props.clicks. A widget without
            // props or clicks adds no secondary clicks.
            val props = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicksData = if (props != null) getJsonArray("clicks", props) else null

            if (clicksData != null) {
                builder.addSecondaryClicks(clicksData, taskId, rootId)
            }

            DebugLogger.debugLog("InteractionViews", interactionViews.toString())
            // Interaction tracking reads analyticsJson, actionProps and container from the
            // builder, so those must already be set when a click arrives.
            if (interactionViews != null) {
                ClickTracker.trackInteraction(
                    interactionViews,
                    taskId,
                    index.element,
                    interactionJSON,
                    json,
                    updatedJson,
                    customData,
                    type,
                    builder.analyticsJson,
                    builder.actionProps,
                    builder.container
                )
            }

            // A widget without props.name is reported as "NOT AVAILABLE", and one without an id as
            // an empty string, so the event payload always has both keys.
            val compName =
                updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val compId = updatedjsonObject.element["id"]?.asString ?: ""
            extraData["CAMPAIGN_ID"] = taskId
            extraData["CAMPAIGN_NAME"] = taskName
            extraData["DISPLAY_ID"] = rootId
            extraData["DISPLAY_NAME"] = rootName
            extraData["WIDGET_NAME"] = compName
            extraData["WIDGET_ID"] = compId
            // This event fires on every click, whether or not the container callback below runs.
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, extraData))

            // The container callback runs only when a back component was supplied. It passes the
            // capsule's closeRoot flag so the handler can decide whether to close the root.
            if (backComp != null) {

                containerClickHandler.invoke(
                    capsule.id,
                    type,
                    target.element,
                    position,
                    capsule.props.closeRoot
                )


            }

        }

    }
}
