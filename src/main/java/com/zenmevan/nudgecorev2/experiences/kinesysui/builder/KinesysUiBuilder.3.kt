package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Binds swipe, text and list-item components and attaches their click listeners.
class KinesysUiBuilder {

    var valueMap: HashMap<String, String> = HashMap()
    var stringValue: String? = null
    var jsonValue: JSONObject? = null
    var callback: (() -> Unit)? = null

    /**
     * Binds one swipe component. Steps: resolve the row index, fill the template, parse the model,
     * read the onClicks CTA, build the tap listener, scale the props, then create the view on the
     * main thread. Any exception is logged under "Swipe Ui " and the component is skipped instead
     * of failing the caller.
     */
    fun bindSwipeUi(
        component: JsonObject,

        componentJson: JSONArray,
        subTask : JSONObject,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject,
        container2D: JSONObject,

        cache: HashMap<String, String>,
        context: Context,
        componentsContainer: ViewGroup,

        handleNextNudge: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        screenDensity: Boolean,
        jFrameIndex: Int

    ) {
        // Every branch of the when below assigns this exactly once, so the listener always
        // captures a settled value.
        var actionType : String
        try {
            val (processedComponent, resolvedIndex) = resolveSubtaskIndex(
                componentJson, subTask, subIndex,contentFrameIndex, component, subTaskSize, isLastFrame
            )
            // A null index from the resolver falls back to the caller's subIndex.
            val idx = resolvedIndex ?: subIndex


            // A value of 1 means the component is used as given. Any other value resolves it under
            // the key "pr_" plus that value, so 3 gives "pr_3".
            val componentDeep = if (processedComponent != 1)
                TemplateResolver.resolve(component,"pr_$processedComponent")
                else component
             var updatedComponent =
                TemplateResolver.resolve(
                    nudgeId,
                    componentDeep,
                    idx,
                    componentJson,
                    experienceModelNew,
                    container2D,
                    cache
                )



            // Swipe reuses the text model. The TextProperties adapter must be registered, or the
            // props would go through Gson's default reflection.
            val swipe = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create().fromJson(updatedComponent, TextComponent::class.java)

            // The id is enqueued before any view exists, so it is queued even if view creation
            // later fails.
            enqueueTask(swipe.id)

            // The Gson tree is re-parsed into org.json because the getJsonObject/getString/getInt
            // helpers take JSONObject. Every lookup is chained with ?., so a missing "props" or
            // "onClicks" leaves all CTA fields null without throwing.
            var temp = getJsonObject("props",   JSONObject(updatedComponent.toString()))
            var ctaClick = temp?.let { it1 -> getJsonObject("onClicks", it1) }
            var innerVars = ctaClick?.let { it1 -> getJsonObject("vars", it1) }
            var localFunc = ctaClick?.let { it1 -> getString("function", it1) }
            var innerFwi = ctaClick?.let { it1 -> getJsonObject("fwi", it1) }
            DebugLogger.debugLog("InteractionViews", "${innerFwi}")
            // Null when there is no onClicks. That case falls to "UNKNOWN" below.
            val ctaType = ctaClick?.let { it1 -> getInt("type", it1) }
            // The numeric CTA codes map to action names. The same table appears in all three
            // binders and has to stay identical in each. Codes not listed here, and a missing
            // code, become "UNKNOWN".
            when (ctaType) {
                1 -> {
                    actionType="NEXT_NUDGE"
                }
                8 -> {
                    actionType="CB"
                }
                6 -> {
                    actionType="CLOSE"
                }
                5 -> {
                    actionType="CLAIM"
                }
                4 -> {
                    actionType="ROOT"
                }
                11 -> {
                    actionType="SUBMIT_FORM"
                }
                2 -> {
                    actionType="EXTERNAL_URL"
                }
                3 -> {
                    actionType="DEEP_LINK"
                }
                7 -> {
                    actionType="EVENT"
                }
                10 -> {
                    actionType="STREAK_REPAIR"
                }
                9 -> {
                    actionType="NOTHING"
                }
                else -> {
                    actionType="UNKNOWN"
                }
            }

            // A missing target becomes "" so the resolver always gets a non-null string.
            var targetValue = ctaClick?.let { it1 -> getString("target", it1) }
            if(targetValue==null){
                targetValue = ""
            }
            // The target is resolved with the same row index as the component, so a templated
            // target picks up that row's data.
            val (targetResolved, localFuncResolved) = TemplateResolver.resolve(
                nudgeId,
                targetValue,
                idx,
                componentJson,
                experienceModelNew,
                container2D,
                cache
            )
            targetValue = targetResolved

            // The listener only runs on tap. It uses the values captured here, so a tap does not
            // resolve anything again.
            val journeyActionDataInnerCallback = View.OnClickListener { view ->
                handleSwipeClick(
                    innerFwi,
                    nudgeId,
                    idx,
                    componentJson,
                    experienceModelNew,
                    container2D,
                    cache,
                    actionType,
                    this@KinesysUiBuilder,
                    localFunc,
                    updatedComponent,
                    hashedNudgeId,
                    innerVars,
                    targetValue,
                    componentId,
                    hashedComponentId,
                    handleNextNudge,
                    swipe,
                    jFrameIndex,
                    view

                )

            }


            DebugLogger.debugLog("Swipe", "Swipe added")

            DebugLogger.debugLog("beforeScaling", swipe.props.toString())
            // Props are scaled before the view is built, so the view reads the scaled values. The
            // two logs around this call show props before and after scaling.
            ComponentPropsApplier.applyProps(swipe.props, context, screenDensity)
            DebugLogger.debugLog("AfterScaling", swipe.props.toString())

            // The view is created on the main dispatcher. Exceptions thrown inside this coroutine
            // are not caught by the surrounding try/catch.
            CoroutineScope(Dispatchers.Main).launch {
                SwipeUiView.swipeView(context,journeyActionDataInnerCallback, componentsContainer,this@KinesysUiBuilder,swipe,ctaClick)
            }
        } catch (e: Exception) {
            val errorMessage = StringBuilder()
            errorMessage.append("Swipe Ui ")
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, errorMessage))
        }
    }



    /**
     * Same pipeline as bindSwipeUi, except that taps go to handleTextTap, which also receives the
     * raw ctaClick. Failures are logged under "Text Ui ".
     */
    fun bindTextUi(
        component: JsonObject,
        componentJson: JSONArray,
        subTask : JSONObject,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject,
        container2D: JSONObject,

        cache: HashMap<String, String>,
        context: Context,
        componentsContainer: ViewGroup,

        handleNextNudge: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        screenDensity: Boolean,
        jFrameIndex: Int
    ) {
        try {
            val (processedComponent, resolvedIndex) = resolveSubtaskIndex(
                componentJson, subTask, subIndex,contentFrameIndex, component, subTaskSize, isLastFrame
            )
            val idx = resolvedIndex ?: subIndex


            val componentDeep = if (processedComponent != 1)
                TemplateResolver.resolve(component,"pr_$processedComponent")
            else component

            val updatedComponent = TemplateResolver.resolve(nudgeId, componentDeep, idx, componentJson, experienceModelNew, container2D, cache)


            val text = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create().fromJson(updatedComponent, TextComponent::class.java)


            enqueueTask(text.id)
            var temp = getJsonObject("props",   JSONObject(updatedComponent.toString()))
            var ctaClick = temp?.let { it1 -> getJsonObject("onClicks", it1) }
            var innerVars = ctaClick?.let { it1 -> getJsonObject("vars", it1) }
            var localFunc = ctaClick?.let { it1 -> getString("function", it1) }
            var innerFwi = ctaClick?.let { it1 -> getJsonObject("fwi", it1) }
            DebugLogger.debugLog("InteractionViews", innerFwi.toString())
            val ctaType = ctaClick?.let { it1 -> getInt("type", it1) }
            // Declared inside the try here, unlike the other two binders. Every branch assigns it
            // before the listener captures it.
            var actionType :String
            when (ctaType) {
                1 -> {
                    actionType="NEXT_NUDGE"
                }
                8 -> {
                    actionType="CB"
                }
                6 -> {
                    actionType="CLOSE"
                }
                5 -> {
                    actionType="CLAIM"
                }
                4 -> {
                    actionType="ROOT"
                }
                11 -> {
                    actionType="SUBMIT_FORM"
                }
                2 -> {
                    actionType="EXTERNAL_URL"
                }
                3 -> {
                    actionType="DEEP_LINK"
                }
                7 -> {
                    actionType="EVENT"
                }
                10 -> {
                    actionType="STREAK_REPAIR"
                }
                9 -> {
                    actionType="NOTHING"
                }
                else -> {
                    actionType="UNKNOWN"
                }
            }
            var targetValue = ctaClick?.let { it1 -> getString("target", it1) }
            if(targetValue==null){
                targetValue = ""
            }
            val (targetResolved, localFuncResolved) = TemplateResolver.resolve(
                nudgeId,
                targetValue,
                idx,
                componentJson,
                experienceModelNew,
                container2D,
                cache
            )
            targetValue = targetResolved

            // This listener is always built and passed to the view. It is passed even when
            // ctaClick is null, in which case actionType is "UNKNOWN".
            val journeyActionDataInnerCallback = View.OnClickListener { view ->
                handleTextTap(
                    actionType,
                    targetValue,
                    innerFwi,
                    nudgeId,
                    idx,
                    componentJson,
                    experienceModelNew,
                    container2D,
                    cache,
                    this@KinesysUiBuilder,
                    localFunc,
                    innerVars,
                    updatedComponent,
                    componentId,
                    hashedNudgeId,
                    hashedComponentId,
                    ctaClick,
                    handleNextNudge,
                    text,
                    jFrameIndex,
                    view
                )

            }

            ComponentPropsApplier.applyProps(text.props, context, screenDensity)

            CoroutineScope(Dispatchers.Main).launch {
                TextUiView.textView(context,journeyActionDataInnerCallback, componentsContainer,this@KinesysUiBuilder,text,ctaClick)
            }
        } catch (e: Exception) {
            val errorMessage = StringBuilder()
            errorMessage.append("Text Ui ")
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, errorMessage))
        }
    }


    /**
     * Binds a list item as a container component. The callback lambdas and the parent element,
     * props and index are not used here. They are forwarded unchanged to ListItemUiView for the
     * item's children. Failures are logged under "Listitem Ui ".
     */
    fun bindListItemUi(
        component: JsonObject,
        componentJson: JSONArray,
        subTask : JSONObject,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject,
        container2D: JSONObject,

        cache: HashMap<String, String>,
        context: Context,
        flContainer: ViewGroup,

        markComponentClicked: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleClickWithoutDebounce: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        enqueueTask: (Any?, Any?, Any?, Any?, Any?) -> Unit,

        handleNextNudge: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        childClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        childActionHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        childViewBinder: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onRendered: () -> Unit,

        attachInnerCallbacks: Int?,
        screenDensity: Boolean,
        baseSequence: Int,

        isTouched: Boolean,
        parentElement: JSONObject,
        parentProps: JSONObject,
        parentSubIndex : Int?,
    ) {
        var actionType : String

        try {
            DebugLogger.debugLog("GridItem", "ListItem added1 $subIndex")
            val (processedComponent, resolvedIndex) = resolveSubtaskIndex(
                componentJson, subTask, subIndex,contentFrameIndex, component, subTaskSize, isLastFrame
            )
            val idx = resolvedIndex ?: subIndex


            val componentDeep = if (processedComponent != 1)
                TemplateResolver.resolve(component,"pr_$processedComponent")
            else component

            val updatedComponent = TemplateResolver.resolve(nudgeId, componentDeep, idx, componentJson, experienceModelNew, container2D, cache)
            // List items parse as ContainerComponent with their own properties deserializer, not
            // the text model.
            var container = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create().fromJson(updatedComponent, ContainerComponent::class.java)

            // the enqueueTask parameter shadows the member, so the member is called explicitly
            this.enqueueTask(container.id)

            var temp = getJsonObject("props",   JSONObject(updatedComponent.toString()))
            var ctaClick = temp?.let { it1 -> getJsonObject("onClicks", it1) }
            var innerVars = ctaClick?.let { it1 -> getJsonObject("vars", it1) }
            var localFunc = ctaClick?.let { it1 -> getString("function", it1) }
            var innerFwi = ctaClick?.let { it1 -> getJsonObject("fwi", it1) }
            DebugLogger.debugLog("InteractionViews", "${innerFwi}")
            val ctaType = ctaClick?.let { it1 -> getInt("type", it1) }
            when (ctaType) {
                1 -> {
                    actionType="NEXT_NUDGE"
                }
                8 -> {
                    actionType="CB"
                }
                6 -> {
                    actionType="CLOSE"
                }
                5 -> {
                    actionType="CLAIM"
                }
                4 -> {
                    actionType="ROOT"
                }
                11 -> {
                    actionType="SUBMIT_FORM"
                }
                2 -> {
                    actionType="EXTERNAL_URL"
                }
                3 -> {
                    actionType="DEEP_LINK"
                }
                7 -> {
                    actionType="EVENT"
                }
                10 -> {
                    actionType="STREAK_REPAIR"
                }
                9 -> {
                    actionType="NOTHING"
                }
                else -> {
                    actionType="UNKNOWN"
                }
            }
            var targetValue = ctaClick?.let { it1 -> getString("target", it1) }
            if(targetValue==null){
                targetValue = ""
            }
            val (targetResolved, localFuncResolved) = TemplateResolver.resolve(
                nudgeId,
                targetValue,
                idx,
                componentJson,
                experienceModelNew,
                container2D,
                cache
            )
            targetValue = targetResolved

            // Unlike the other binders, taps here go through dispatchCtaClickFromFuncs and also
            // carry baseSequence.
            val journeyActionDataInnerCallback = View.OnClickListener { view ->
                dispatchCtaClickFromFuncs(
                    actionType,
                    targetValue,
                    innerVars,
                    nudgeId,
                    idx,
                    componentJson,
                    experienceModelNew,
                    container2D,
                    cache,
                    localFunc,
                    updatedComponent,
                    this@KinesysUiBuilder,
                    hashedNudgeId,
                    innerFwi,
                    componentId,
                    hashedComponentId,
                    ctaClick,
                    handleNextNudge,
                    container,
                    baseSequence,
                    view
                )

            }
            // Without an onClicks block, null is passed as the tap handler, so the item gets no
            // tap handler of its own.
            val tapHandler: View.OnClickListener? = if (ctaClick != null) journeyActionDataInnerCallback else null
            val applicationContext: Context = context
            // Props are scaled before the coroutine is launched, so the view never reads unscaled
            // values.
            ComponentPropsApplier.applyProps(container.props, applicationContext, screenDensity)
            CoroutineScope(Dispatchers.Main).launch {
                ListItemUiView.listItemView(subTaskSize, applicationContext,
                    flContainer, this@KinesysUiBuilder, container, parentSubIndex, attachInnerCallbacks, cache,
                    onRendered, markComponentClicked, handleClickWithoutDebounce, enqueueTask, handleNextNudge,
                    childClickHandler, childActionHandler, childViewBinder, tapHandler, idx,
                    parentElement, parentProps, container2D, experienceModelNew, isTouched, screenDensity, isLastFrame)
            }
        } catch (e: Exception) {
            val errorMessage = StringBuilder()
            errorMessage.append("Listitem Ui ")
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, errorMessage))
        }
    }




}
