package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.Sentinel.model.tag
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class KinesysUiBuilder  {

    var container: ViewGroup? =null

    val attributes: HashMap<String, String> = HashMap()
    var componentJson: JSONObject = JSONObject()


    private var pageName: String = ""
    private var containerTag: String = ""
    private var pendingRootName: String = ""


    private var activeId: String = ""

    private var interactionArray: JSONArray = JSONArray()

    private var onComplete: (() -> Unit) = {}

    private val componentList = ArrayList<Any?>()

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Read through the builder by ClickTracker.trackClick when a copy click is tracked.
     */
    var analyticsJson: JSONObject = JSONObject()

    var actionProps: JSONObject = JSONObject()

    private var storedJson: JSONObject = JSONObject()

    /**
     * Runs once for each builder instance, on an IO thread. maxByOrNull gives null for an empty
     * map, which is then logged as "null".
     */
    init {
        // Logs the view-entry map and its entry with the largest value after a short delay
        CoroutineScope(Dispatchers.IO).launch {
            delay(1500)
            DebugLogger.debugLog("ViewEntry", getValueMap().toString())

            val maxEntry = getValueMap().maxByOrNull { it.value }
            DebugLogger.debugLog("ViewEntry Size", getValueMap().keys.size.toString())
            DebugLogger.debugLog("ViewEntry Max", maxEntry.toString())
        }
    }

    /**
     * Resolves the scratch-card variant and templates, builds its click action from
     * props.onClicks, applies props, then hands the rest to ScratchCardCoroutine on the main
     * thread.
     */
    private fun showScratchCard(
        component: JsonObject,
        interactionArray: JSONArray,
        parentViews: JSONObject,
        i: Int?,
        j: Int?,
        taskLoop: Boolean,
        f: Int,
        ctype: String,
        pw: String,
        pr: String,
        ctx: String,
        videoView: JSONObject?,
        splitTest: JSONObject?,
        attr: HashMap<*, *>,
        context: Context,
        popupContainer: ViewGroup,
        setInteractionViews: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        trackImpression: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        trackEvent: (String, String, String,Map<String,Any>?,String?) -> Unit,
        imageClickHandler: (String?, String, String, Int, Boolean?) -> Unit,
        saveActionProps: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        saveAnalyticsProps: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        reEvaluatePage: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        dismissConfetti: (() -> Unit)? = null,
        quickBalloon: Int?,
        passFailSequentially: Boolean,
        rsp: Int,
        containsPeriod: Boolean,
        expColor: JSONObject?,
        intColor: JSONObject?,
        renderId: Int?,
        modal : Boolean) {

        try {

            DebugLogger.debugLog("ScratchCard", "Modal $modal")

            val startTime = System.currentTimeMillis()

            val iVal = resolveSubtaskIndex(
                interactionArray, parentViews, i, j, component, f, taskLoop
            )
            var prVal = iVal.first
            // When the subtask resolver yields no index, the caller's task index i is used
            // instead.
            val currentTaskIndex = iVal.second ?: i

            // A variant index other than 1 swaps in the "pr_<n>" variant of the component, so
            // prVal 3 resolves "pr_3"; index 1 keeps the base component unchanged.
            var currentComponent = if (prVal != 1) {
                TemplateResolver.resolveVariant(component, "pr_$prVal")
            } else {
                component
            }


            currentComponent = TemplateResolver.resolve(
                ctype,
                currentComponent,
                currentTaskIndex,
                interactionArray,
                videoView,
                splitTest,
                attr
            )



            var currentComponentJman = JSONObject(currentComponent.toString())

            // Forces props.modal to false only in the copy that feeds ConfigKeyMapper; the actual
            // modal flag reaches the scratch card through the modal argument. If there are no
            // props, org.json's put with a null value removes the "props" key.
            val props = getJsonObject("props", currentComponentJman)
            props?.put("modal",false)
            currentComponentJman.put("props",props)

            var updatedJson = ConfigKeyMapper.toKinesys(currentComponentJman)


            DebugLogger.debugLog("Updated JSON", updatedJson.toString())

            // Parsed from currentComponent, not from currentComponentJman, so the modal override
            // above does not reach scratchComponent.
            var scratchComponent = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(currentComponent, ContainerComponent::class.java)


            // The component id is queued before the coroutine below renders anything.
            enqueueTask(scratchComponent.id)

            var scratchProps = getJsonObject("props", JSONObject(currentComponent.toString()))
            val onClicksJson =  scratchProps?.let { getJsonObject("onClicks", it) }
            val onClicksJson2 = onClicksJson?.let { getJsonObject("vars", it) }
            val fName = onClicksJson?.let { getString("function", it) }
            val interactionViewsJsonObject = onClicksJson?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews", interactionViewsJsonObject.toString())

            val type = onClicksJson?.let { getInt("type", it) }
            // A missing onClicks or an unlisted type maps to "UNKNOWN".
            val intVal = when (type) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            // A missing target becomes an empty string before template resolution.
            var propsVal = onClicksJson?.let { getString("target", it) }?:""

            val resolvedTarget = TemplateResolver.resolveText(
                ctype,
                propsVal,
                currentTaskIndex,
                interactionArray,
                videoView, splitTest, attr
            )
            propsVal = resolvedTarget.first


            // takeIf turns the listener into null when the component has no onClicks, so the card
            // gets no click action at all.
            val scratchClickListener= View.OnClickListener {
                handleContainerClick(
                    intVal, propsVal, currentComponent, this@KinesysUiBuilder, ctype, pr, onClicksJson2, currentTaskIndex,
                    interactionArray, videoView, splitTest, attr, fName, interactionViewsJsonObject, pw, ctx, onClicksJson,
                    imageClickHandler, scratchComponent, rsp, it
                )
            }.takeIf { onClicksJson != null }
            val containerComponent = scratchComponent



            ComponentPropsApplier.applyProps(containerComponent.props,context,passFailSequentially)



            // Rendering runs on the main dispatcher because it builds views. The launch returns
            // immediately, so anything thrown inside this block is not caught by the surrounding
            // try.
            CoroutineScope(Dispatchers.Main).launch {
                val popUp = ScratchCardCoroutine(
                    context = context, containerComponent = containerComponent, popupContainer = popupContainer, clickAction = scratchClickListener, prVal = prVal, builder = this@KinesysUiBuilder,
                    containsPeriod = containsPeriod, passFailSequentially = passFailSequentially, attr = attr, currentTaskIndex = currentTaskIndex, renderId = renderId, expColor = expColor, intColor = intColor,
                    splitTest = splitTest, dismissConfetti = dismissConfetti, videoView = videoView, uiImpression = setInteractionViews, trackImpression = trackImpression, trackEvent = trackEvent,
                    actionStmtRun = imageClickHandler, saveActionProps = saveActionProps, saveAnalyticsProps = saveAnalyticsProps, increase = reEvaluatePage, quickBalloon = quickBalloon, taskLoop = taskLoop,
                    f = f, updatedJson = updatedJson, modal = modal
                )



            }


        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a failing scratch card leaves nothing
            // rendered while the caller continues.
            val error = ExceptionFormatter.formatException(
                e, "Scratchcard Ui ".tag()
            )
            DebugLogger.logWithSentinel(tag = "KINESYS", message = error)

        }
    }

    /**
     * Order matters: click analytics, custom and task tracking, the CTA callback and secondary
     * clicks all run before the share sheet opens.
     */
    private fun handleCopyClick(
        ctype: String,
        target: String,
        updatedJson:JsonObject,
        props: JSONObject?,
        taskId: String,
        i: Int?,
        interactionArray: JSONArray?,
        parentViews: JSONObject?,
        splitTest: JSONObject?,
        attr: HashMap<String, Any>,
        builder: KinesysUiBuilder,
        jsonSds: String?,
        onClicks: JSONObject?,
        pageName: String,
        containerTag: String,
        pendingRootName: String,
        response: JSONObject?,
        imageClickHandler: (String?, String, String, Int, Boolean?) -> Unit,
        imageContainer: ImageComponent,
        index: Int,
        context: Context,
        v: View
    ) {

        val interactionViews: HashMap<String, Any> = HashMap()

        interactionViews["CLICK_TYPE"] = ctype
        interactionViews["TARGET"] = target.toString()

        // The widget name falls back to "NOT AVAILABLE" and the widget id falls back to an empty
        // string, so the callback keys are always present.
        val name =  updatedJson.getAsJsonObject("props")?.get("name")?.asString?:"NOT AVAILABLE"

        props?.let {
            ClickTracker.trackClick(
                callClick = it,
                taskId = taskId,
                currentTaskIndex = i,
                interactionArray = interactionArray,
                videoView = parentViews,
                splitTest = splitTest,
                custom = attr,
                type = ctype,
                analyticsJson = builder.analyticsJson,
                actionProps = builder.actionProps,
                container = builder.container,

                )
        }


        // track Custom
        ClickTracker.trackCustom(
            tid = taskId,
            custom = attr,
            targetVal = jsonSds,

            )

        // Track task
        onClicks?.let {
            ClickTracker.trackTask(taskId, it)
        }

        val widgetId = updatedJson.get("id")?.asString?:""

        interactionViews["CAMPAIGN_ID"] = taskId
        interactionViews["CAMPAIGN_NAME"] = pageName
        interactionViews["DISPLAY_ID"] = containerTag
        interactionViews["DISPLAY_NAME"] = pendingRootName
        interactionViews["WIDGET_NAME"] = name
        interactionViews["WIDGET_ID"] = widgetId
        // Listeners receive the campaign, display and widget identity gathered above under
        // NUDGE_COMPONENT_CTA_CLICK.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(event = NCM.NUDGE_COMPONENT_CTA_CLICK.name, keys = interactionViews))

        val jsonObject = JSONObject(updatedJson.toString())

        val clicks = getJsonObject("props", jsonObject)
            ?.let { getJsonArray("clicks", it) }

           // Secondary clicks come from props.clicks and are skipped when that array is absent.
           clicks?.let {
                builder.addSecondaryClicks(
                    it,
                    taskId,
                    containerTag
                )
            }


        // The image handler is told about "SHARE_INTENT" only when a response object is present.
        response?.let {
            imageClickHandler(
                imageContainer.id, ctype, "SHARE_INTENT", index, imageContainer.props.closeRoot
            )
        }

        DebugLogger.debugLog("Share","Share Intent Triggered ".tag().append(imageContainer.props.shareText).toString())

        val shaIntent = Intent()
        shaIntent.apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, imageContainer.props.shareText)
            type = "text/plain"

        }
        // Expects a context that can start an activity, because no new-task flag is added to the
        // chooser intent.
        context.startActivity(Intent.createChooser(shaIntent,"Share via"))


    }

    /**
     * Same preparation as showScratchCard, without click handling, ending in StepperCoroutine.
     */
    private fun showStepper(
        component: JsonObject, interactionArray: JSONArray, parentViews: JSONObject, i: Int?, j: Int?, taskLoop: Boolean, f: Int, ctype: String, videoView: JSONObject?, splitTest: JSONObject?, attr: HashMap<*, *>, context: Context,
        popupContainer: ViewGroup, setInteractionViews: (Any?, Any?, Any?, Any?, Any?) -> Unit, trackImpression: (Any?, Any?, Any?, Any?, Any?) -> Unit, trackEvent: (String, String,String, Map<String, Any>?,String?) -> Unit,
        imageClickHandler: (String?, String, String, Int, Boolean?) -> Unit, saveActionProps: (Any?, Any?, Any?, Any?, Any?) -> Unit, saveAnalyticsProps: (Any?, Any?, Any?, Any?, Any?) -> Unit, reEvaluatePage: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, dismissConfetti: (() -> Unit)? = null, quickBalloon: Int?,
        passFailSequentially: Boolean, containsPeriod: Boolean, expColor: JSONObject?, intColor: JSONObject?, renderId: Int?) {

        try {

            val iVal = resolveSubtaskIndex(
                interactionArray, parentViews, i, j, component, f, taskLoop
            )
            var prVal = iVal.first
            val currentTaskIndex = iVal.second ?: i

            DebugLogger.debugLog("Step","Step added")
            DebugLogger.debugLog("Stepper in Actual",component.toString())
            var currentComponent = if (prVal != 1) {
                val prComponent = TemplateResolver.resolveVariant(component, "pr_$prVal")
                DebugLogger.debugLog("Stepper in if",prComponent.toString()+prVal)
                prComponent
            } else {
                DebugLogger.debugLog("Stepper in else",component.toString()+prVal)
                component
            }
            currentComponent = TemplateResolver.resolve(ctype, currentComponent, currentTaskIndex, interactionArray, videoView, splitTest, attr)

            // Two separate Gson parses give two independent object trees. debug is queued and gets
            // props applied, while containerComponent is passed on as stepperThenBlock.
            var containerComponent = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(currentComponent, ContainerComponent::class.java)


            var debug = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(currentComponent, ContainerComponent::class.java)


            enqueueTask(debug.id)

            DebugLogger.debugLog("stepperComponent",containerComponent.toString())
            DebugLogger.debugLog("stepperComponent",debug.toString())

            ComponentPropsApplier.applyProps(debug.props,context,passFailSequentially)


            CoroutineScope(Dispatchers.Main).launch {


                // ogComponent is the raw input, before variant selection and template resolution.
                val popUp = StepperCoroutine(context = context, stepperThenBlock = containerComponent, ogComponent = component, containerComponent = debug, popupContainer = popupContainer,
                    prVal = prVal, currentTaskIndex = currentTaskIndex, renderId = renderId, actionStmtRun = imageClickHandler, containsPeriod = containsPeriod, builder = this@KinesysUiBuilder,
                    passFailSequentially = passFailSequentially, attr = attr, expColor = expColor, intColor = intColor, splitTest = splitTest, dismissConfetti = dismissConfetti, videoView = videoView,
                    uiImpression = setInteractionViews, trackImpression = trackImpression, trackEvent = trackEvent, saveActionProps = saveActionProps, saveAnalyticsProps = saveAnalyticsProps,
                    increase = reEvaluatePage, quickBalloon = quickBalloon, taskLoop = taskLoop, f = f)
            }


        } catch (e: Exception) {
            val error = ExceptionFormatter.formatException(
                e, "Step Ui ".tag()
            )
            DebugLogger.logWithSentinel(tag = "KINESYS", message = error)
        }
    }

    private fun ignoreClick(v: View){

    }


}
