package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerPropsDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the views for one template component: container, countdown timer, custom HTML or list.
 * Every add* method follows the same order: pick the state, resolve template variables,
 * deserialize with Gson, enqueue the component id, then launch rendering on the main dispatcher.
 */
class KinesysUiBuilder() {

    var valueMap: HashMap<String, String> = HashMap()
    var primaryValue: String? = null
    var secondaryValue: String? = null

    /**
     * Adds one container and wires its onClicks action, if any. The view is attached inside a
     * coroutine, so it may not exist yet when this returns.
     */
    fun addContainer(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray,
        stateArray: JSONObject,
        parentStateId: Int?,
        parentRefId:Int?,
        isParentAnimated: Boolean,
        stateId: Int,
        templateId: String,
        clickAction: String,
        clickTag: String,
        clickLabel: String,
        campaignVars: JSONObject?,
        experienceVars: JSONObject?,
        storageVarsJson: HashMap<String, String>,
        context: Context,
        parentContainer: ViewGroup,
        onButtonClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onTextClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onImageClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onContainerClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onTimerClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onSwipeClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onBind: ((Int, Int?, JSONObject?, JSONObject?, JSONObject?, View) -> Unit),
        onDismissNudge: (() -> Unit),
        parentIndex: Int? = null,
        isAnimationEnabled: Boolean,
        depth:Int,
        isParentActionable:Boolean,
        attributesJson:JSONObject?,
        settingsJson:JSONObject?,
        parentIndexId:Int?) {
        // Any exception from state resolution, templating or Gson ends here. It is logged, no view
        // is added, and the method returns normally.
        try {

            val start = System.currentTimeMillis()
            // Picks which state of this component to show, and may return a new ref id for the
            // state's animation.
            val (stateIndex,newRefId) = resolveSubtaskIndex(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            val currentState = stateIndex.toInt()
            // With no ref id from resolveSubtaskIndex, the parent's state id is used. Template
            // resolution and click handling both rely on this value.
            val animationRefId = newRefId ?: parentStateId
            // State 1 renders the template as given. Any other state uses its override block, e.g.
            // state 3 reads "pr_3".
            val resolvedTemplate = if (currentState != 1) {
                TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
            } else fullTemplateJson
            // Variables are substituted before Gson runs, so the model only ever holds resolved
            // values.
            val templateForConverting = TemplateResolver.resolveTemplate(templateId,resolvedTemplate,animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            // ContainerProperties needs its own deserializer, so a plain Gson instance would not
            // produce the same props.
            val gsonBuilder = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
            val container = gsonBuilder.fromJson(templateForConverting, ContainerComponent::class.java)
            // This is called before the render coroutine is launched, so the id is queued even
            // though drawing happens later.
            enqueueTask(container.id)
            DebugLogger.debugLog("CUSTOM STATE","State ${currentState} FOR ID ${container.id}")
            if(container.id == "49"){
                DebugLogger.debugLog("CUSTOM STATE","State ${templateForConverting}")
                DebugLogger.debugLog("CUSTOM STATE","${container.props.visibility}for ${container.id}")
            }
            // The resolved template is read again as org.json so the raw onClicks block can be
            // read.
            val propsJson = getJsonObject("props", JSONObject(templateForConverting.toString()))

            // If there is no onClicks block, every value below is null, the type becomes
            // "UNKNOWN", the target resolves from an empty string, and no click listener is built.
            val actionsObject = propsJson?.let { getJsonObject("onClicks", it) }

            val experienceObject = actionsObject?.let { getJsonObject("vars", it) }

            val functionName = actionsObject?.let { getString("function", it) }

            val functionJson = actionsObject?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews", "${functionJson}")

            // Maps the numeric action type to the CTA name handleCTA expects. A missing type, or
            // any code outside 1..11, gives "UNKNOWN".
            val type = when (actionsObject?.let { getInt("type", it) }) {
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
            // The target goes through the same variable sources as the template, using the same
            // animationRefId.
            val (resolvedTarget,resolvedErrorTarget) = TemplateResolver.resolveTemplateStrings(templateId, actionsObject?.let { getString("target", it) } ?: "",animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            val target = resolvedTarget
            // The listener exists only when onClicks is present, otherwise the renderer gets null.
            val clickListener = actionsObject?.let {
                View.OnClickListener {
                    // Each click starts its own coroutine on the main dispatcher. It uses the
                    // values captured here, so the action runs against the template as it was
                    // resolved at build time.
                    CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                        CTAHandler.handleCTA(
                            ctaType = type,
                            target = target,
                            campaignVar = experienceObject,
                            templateId = templateId,
                            stateId = animationRefId,
                            components = variantComponents,
                            campaignVars = campaignVars,
                            experienceVars = experienceVars,
                            storageVarsJson =  storageVarsJson,
                            action = functionName,
                            previewJson = templateForConverting,
                            kinesysUiBuilder = this@KinesysUiBuilder,
                            tag = clickTag,
                            fwi = functionJson,
                            actionLabel = clickAction,
                            buttonLabel = clickLabel,
                            rootObj = actionsObject,
                            onContainerClick = onContainerClick,
                            containerComponent = container,
                            depth = depth,
                            container = container,
                            clickedView = it
                        )
                    }
                }
            }

            // Props are applied on the calling thread before rendering is scheduled.
            ComponentPropsApplier.applyProps(container.props, context, isAnimationEnabled)
            // Exceptions thrown inside this coroutine happen after the method has returned, so the
            // catch below never sees them.
            CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                ContainerRenderer.renderContainer(
                    containerIndex = stateId,
                    context = context,
                    parentContainer = parentContainer,
                    kinesysUiBuilder = this@KinesysUiBuilder,
                    containerComponent = container,
                    clickListener = clickListener,
                    onButtonClick = onButtonClick,
                    onTextClick = onTextClick,
                    onImageClick = onImageClick,
                    onContainerClick = onContainerClick,
                    onTimerClick = onTimerClick,
                    onSwipeClick = onSwipeClick,
                    onBind = onBind,
                    onDismissNudge = onDismissNudge,
                    parentContainerIndex = parentIndex,
                    parentContainerIndexId = parentIndexId,
                    animationRefId = animationRefId,
                    isAnimationEnabled = isAnimationEnabled,
                    storageVarsJson = storageVarsJson,
                    attributesJson = attributesJson,
                    settingsJson = settingsJson,
                    experienceVars = experienceVars,
                    campaignVars = campaignVars,
                    isParentActionable = isParentActionable,
                    isStatefulContainer = isParentAnimated
                )

            }

        } catch (e: Exception) {
            // The "Container Ui " prefix marks which component kind failed in the shared KINESYS
            // log.
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Container Ui ")))
        }
    }


    /**
     * Adds a countdown timer. It follows the same state and template steps as addContainer, but
     * uses TimerProps deserialization.
     */
    fun addTimer(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray,
        stateArray: JSONObject,
        parentStateId: Int?,
        parentRefId:Int?,
        isParentAnimated: Boolean,
        stateId: Int,
        templateId: String,
        clickAction: String,
        clickTag: String,
        clickLabel: String,
        campaignVars: JSONObject?,
        experienceVars: JSONObject?,
        storageVarsJson: HashMap<String, String>,
        context: Context,
        parentContainer: ViewGroup,
        onNudgeButtonClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        depth:Int) {

        try {
            // Picks which state of this component to show, and may return a new ref id for the
            // state's animation.
            val (stateIndex,newRefId) = resolveSubtaskIndex(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            val currentState = stateIndex.toInt()
            val animationRefId =newRefId ?: parentStateId
            // State 1 renders the template as given. Any other state uses its override block, e.g.
            // state 2 reads "pr_2".
            val resolvedTemplate = if (currentState != 1) {
                TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
            } else fullTemplateJson
            val templateForConverting = TemplateResolver.resolveTemplate(templateId, resolvedTemplate,animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            DebugLogger.debugLog("timer", "Timer added")
            val propsJson = getJsonObject("props", JSONObject(templateForConverting.toString()))

            val actionsObject = propsJson?.let { getJsonObject("onClicks", it) }

            val experienceObject = actionsObject?.let { getJsonObject("vars", it) }
            val functionName = actionsObject?.let { getString("function", it) }
            val functionJson = actionsObject?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews","${functionJson}")
            // Same mapping as in addContainer. A missing type, or any code outside 1..11, gives
            // "UNKNOWN".
            val type = when (actionsObject?.let { getInt("type", it) }) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10-> "STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            val (resolvedTarget,resolvedErrorTarget) = TemplateResolver.resolveTemplateStrings(templateId, actionsObject?.let { getString("target", it) } ?: "",animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            val target = resolvedTarget
            DebugLogger.debugLog("CTIMMER","1 u${templateForConverting}")
            // The onClicks data is read before deserialization, but if Gson throws here, no
            // listener or view is created.
            val timer = GsonBuilder()
                .registerTypeAdapter(TimerProps::class.java, TimerPropsDeserializer())
                .create().fromJson(templateForConverting, CountdownTimer::class.java)
            DebugLogger.debugLog("CTIMMER","2")
            enqueueTask(timer.id)
            // Unlike the container, the timer always gets a listener. When onClicks is absent, it
            // still calls handleCTA with type "UNKNOWN" and a null rootObj.
            val onClickListener = View.OnClickListener {
                CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                    CTAHandler.handleCTA(
                        ctaType = type,
                        target = target,
                        campaignVar = experienceObject,
                        templateId = templateId,
                        stateId = animationRefId,
                        components = variantComponents,
                        campaignVars = campaignVars,
                        experienceVars = experienceVars,
                        storageVarsJson = storageVarsJson,
                        action = functionName,
                        previewJson = templateForConverting,
                        kinesysUiBuilder = this@KinesysUiBuilder,
                        tag = clickTag,
                        fwi = functionJson,
                        actionLabel = clickAction,
                        buttonLabel = clickLabel,
                        rootObj = actionsObject,
                        onContainerClick = onNudgeButtonClick,
                        timerComponent = timer,
                        depth = depth,
                        clickedView = it
                    )
                }
            }



            // The renderer is built on the main dispatcher, after the id has been enqueued.
            CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                CountdownTimerRenderer(
                    context = context,
                    timerComponent = timer,
                    kinesysUiBuilder = this@KinesysUiBuilder,
                    parentContainer = parentContainer,
                    rootObj = actionsObject,
                    onClickListener = onClickListener
                )

            }

        }catch(e: Exception) {
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("CountdownTimer Ui ")))
    }


    }

    /**
     * Adds a custom HTML component. It is deserialized as a ContainerComponent and has no click
     * action.
     */
    fun addCustomHtml(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray,
        stateArray: JSONObject,
        parentStateId: Int?,
        parentRefId:Int?,
        isParentAnimated: Boolean,
        stateId: Int,
        tempId: String,
        campaignVariables: JSONObject?,
        nudgeVariables: JSONObject?,
        storageVarsJson: HashMap<String, String>,
        context: Context,
        parentContainer: ViewGroup,
        isAnimationEnabled: Boolean,
        isParentActionable: Boolean) {

try {
    val start = System.currentTimeMillis()
    val (stateIndex,newRefId) = resolveSubtaskIndex(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
    val currentState = stateIndex.toInt()
    val animationRefId = newRefId ?: parentStateId
    // Here the state override key uses the "props_" prefix, e.g. state 2 reads "props_2".
    val resolvedTemplate = if (currentState != 1) {
        TemplateResolver.resolveStateTemplate(fullTemplateJson, "props_${currentState}")
    } else fullTemplateJson
    val templateForConverting = TemplateResolver.resolveTemplate(tempId, resolvedTemplate,animationRefId,variantComponents,campaignVariables,nudgeVariables,storageVarsJson)
    val gsonBuilder = GsonBuilder()
        .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
        .create()
    val container = gsonBuilder.fromJson(templateForConverting, ContainerComponent::class.java)
    enqueueTask(container.id)
    DebugLogger.debugLog("CUSTOM STATE","State ${currentState} FOR ID ${container.id}")
    if(container.id == "49"){
        DebugLogger.debugLog("CUSTOM STATE","State ${templateForConverting}")
        DebugLogger.debugLog("CUSTOM STATE","${container.props.visibility}for ${container.id}")
    }
    // A no-op listener is passed. Whether interaction is enabled is decided only by
    // isParentActionable.
    val clickListener = View.OnClickListener { }
    ComponentPropsApplier.applyProps(container.props, context, isAnimationEnabled)
    // Rendering happens after props are applied and the id is enqueued. Exceptions inside the
    // coroutine are not caught below.
    CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
        CustomHtmlRenderer(
            customhtmlComponent = container,
            context = context,
            parentContainer = parentContainer,
            onClickListener = clickListener,
            isInteractionEnabled = isParentActionable,
            kinesysUiBuilder = this@KinesysUiBuilder
        )

    }


}catch(e: Exception) {
    // The "CHTML Ui " prefix marks custom HTML failures in the shared KINESYS log.
    DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("CHTML Ui ")))

}
    }



    /**
     * Adds a list component. State, template and click handling match addContainer, but the
     * children are built by ListRenderJob.
     */
    fun addList(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray,
        stateArray: JSONObject,
        parentStateId: Int?,
        parentRefId:Int?,
        isParentAnimated: Boolean,
        stateId: Int,
        templateId: String,
        clickAction: String,
        clickTag: String,
        clickLabel: String,
        campaignVars: JSONObject?,
        experienceVars: JSONObject?,
        storageVarsJson: HashMap<String, String>,
        context: Context,
        parentContainer: ViewGroup,
        onButtonClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onTextClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onImageClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onContainerClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onTimerClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onSwipeClick: ((Int, Int?, Int?, JSONObject?, JSONObject?) -> Unit),
        onBind: ((Int, Int?, JSONObject?, JSONObject?, JSONObject?, View) -> Unit),
        onDismissNudge: (() -> Unit),
        parentIndex: Int? = null,
        isAnimationEnabled: Boolean,
        depth:Int,
        isParentActionable:Boolean,
        attributesJson:JSONObject?,
        settingsJson:JSONObject?
    ) {
        try {
            val start = System.currentTimeMillis()
            DebugLogger.debugLog("checking grid","grid ${fullTemplateJson}")
            val (stateIndex,newRefId) = resolveSubtaskIndex(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            val currentState = stateIndex.toInt()
            val animationRefId = newRefId ?: parentStateId
            // State 1 renders the template as given. Any other state uses its override block, e.g.
            // state 3 reads "pr_3".
            val resolvedTemplate = if (currentState != 1) {
                TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
            } else fullTemplateJson
            val templateForConverting = TemplateResolver.resolveTemplate(templateId, resolvedTemplate,animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            DebugLogger.debugLog("List", "List added")
            // The list is modelled as a ContainerComponent and uses the same ContainerProperties
            // deserializer.
            val container = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create().fromJson(templateForConverting, ContainerComponent::class.java)
            enqueueTask(container.id)
            val propsJson = getJsonObject("props", JSONObject(templateForConverting.toString()))

            val actionsObject = propsJson?.let { getJsonObject("onClicks", it) }

            val experienceObject = actionsObject?.let { getJsonObject("vars", it) }
            val functionName = actionsObject?.let { getString("function", it) }
            val functionJson = actionsObject?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews","${functionJson}")
            // Same mapping as in addContainer. A missing type, or any code outside 1..11, gives
            // "UNKNOWN".
            val type = when (actionsObject?.let { getInt("type", it) }) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10-> "STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            val (resolvedTarget,resolvedErrorTarget) = TemplateResolver.resolveTemplateStrings(templateId, actionsObject?.let { getString("target", it) } ?: "",animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            val target = resolvedTarget
            // The listener is null when the list has no onClicks block.
            val clickListener = actionsObject?.let {
                View.OnClickListener {
                    CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                        CTAHandler.handleCTA(
                            ctaType = type,
                            target = target,
                            campaignVar = experienceObject,
                            templateId = templateId,
                            stateId = animationRefId,
                            components = variantComponents,
                            campaignVars = campaignVars,
                            experienceVars = experienceVars,
                            storageVarsJson = storageVarsJson,
                            action = functionName,
                            previewJson = templateForConverting,
                            kinesysUiBuilder = this@KinesysUiBuilder,
                            tag =  clickTag,
                            fwi = functionJson,
                            actionLabel = clickAction,
                            buttonLabel = clickLabel,
                            rootObj = actionsObject,
                            onContainerClick = onContainerClick,
                            container = container,
                            depth = depth,
                            clickedView = it
                        )
                    }
                }
            }

                ComponentPropsApplier.applyProps(container.props, context, isAnimationEnabled)
                CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {

                    // isAnimationEnabled feeds both isAnim and isExperienceEnabled. campaignVars
                    // is passed as nudgeVariables, and stateId becomes the list index.
                    ListRenderJob(
                        context = context,
                        component = container,
                        parentContainer = parentContainer,
                        clickListener = clickListener,
                        isAnim = isAnimationEnabled,
                        variantComponents = variantComponents,
                        kinesysUiBuilder = this@KinesysUiBuilder,
                        tempId = templateId,
                        storageVarsJson = storageVarsJson,
                        attributesJson = attributesJson,
                        settingsJson = settingsJson,
                        experienceVars = experienceVars,
                        parentContainerIndex = parentIndex,
                        onButtonClick = onButtonClick,
                        onTextClick = onTextClick,
                        onImageClick = onImageClick,
                        onContainerClick = onContainerClick,
                        onTimerClick = onTimerClick,
                        onSwipeClick = onSwipeClick,
                        isExperienceEnabled = isAnimationEnabled,
                        isInteractionEnabled = isParentActionable,
                        onDismissNudge = onDismissNudge,
                        nudgeVariables = campaignVars,
                        onBind = onBind,
                        isParentAnimated = isParentAnimated,
                        index = stateId
                    )
                }
        } catch (e: Exception) {
            // The "List Ui " prefix marks list failures in the shared KINESYS log.
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("List Ui ")))

        }
    }


}
