package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.net.toUri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.Orientation
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KinesysUiBuilder {

    /**
     * This flag is set after ROOT clicks and whenever an action reports failure. It is cleared
     * only when a form submit re-registers listeners.
     */
    var usingKeyInteraction = false

    var rootView: ViewGroup? = null

    var valueMap = HashMap<String, String>()

    var pendingRootName: String? = null

    var currentExperienceId: String? = null

    var currentStartTime: String? = null

    var currentScreenName: String? = null

    var currentMessage: JSONArray? = null

    var transitionJson: JSONObject? = null

    val componentList = ArrayList<Any>()

    /**
     * Posts work to the main thread. The form-submit re-render is queued through this handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var onComplete: (() -> Unit)? = null

    var currentDynamicOptions: JSONObject? = null

    var currentMetadata: JSONObject? = null

    var currentProps: JSONObject? = null

    fun applyProgressBarLayout(
        parent: ViewGroup,
        props: ContainerProperties,
        progressBar: ProgressBarView
    ) {
        val layoutParams: ViewGroup.MarginLayoutParams
        var width: Int
        var height: Int
        // -1 means "no weight". Only the size on the parent's main axis sets it to 1.
        var weight = -1

        when (parent) {
            is FrameLayout -> {
                // FrameLayout.LayoutParams takes no weight, so the weight set in this branch is
                // never applied.
                if (props.width == "fullWidth") {
                    width = LinearLayout.LayoutParams.MATCH_PARENT
                    weight = 1
                } else if (props.width == "fixed") {
                    width = props.constWidth
                } else {
                    width = LinearLayout.LayoutParams.WRAP_CONTENT
                }
                if (props.height == "fullHeight") {
                    height = LinearLayout.LayoutParams.MATCH_PARENT
                    weight = 1
                } else if (props.height == "fixed") {
                    height = props.constHeight
                } else {
                    height = LinearLayout.LayoutParams.WRAP_CONTENT
                }
                layoutParams =
                    FrameLayout.LayoutParams(width, height).apply {
                        setMargins(props.margin.left, props.margin.top, props.margin.right, props.margin.bottom)
                        // Horizontal and vertical gravity are OR-ed together. Unknown values add
                        // NO_GRAVITY (0), so "center" with "bottom" gives CENTER_HORIZONTAL |
                        // BOTTOM.
                        gravity = (when (props.horiAlignment) {
                            "center" -> Gravity.CENTER_HORIZONTAL
                            "left" -> Gravity.START
                            "right" -> Gravity.END
                            else -> Gravity.NO_GRAVITY
                        }) or when (props.verAlignment) {
                            "center" -> Gravity.CENTER_VERTICAL
                            "top" -> Gravity.TOP
                            "bottom" -> Gravity.BOTTOM
                            else -> Gravity.NO_GRAVITY
                        }
                    }
            }

            is LinearLayout -> {
                DebugLogger.debugLog("here", "its linear layout")
                // In a horizontal parent only a fullWidth child gets weight 1. In a vertical
                // parent only a fullHeight child does, so the weight always follows the stacking
                // axis.
                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    DebugLogger.debugLog("here","its h linear layout ${props.height}")
                    if (props.width == "fullWidth") {
                        width = LinearLayout.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else if (props.width == "fixed") {
                        width = props.constWidth
                    } else {
                        width = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    if (props.height == "fullHeight") {
                        height = LinearLayout.LayoutParams.MATCH_PARENT
                    } else if (props.height == "fixed") {
                        height = props.constHeight
                    } else {
                        height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    layoutParams =
                        (if (weight != -1) {
                            LinearLayout.LayoutParams(width, height, weight.toFloat())
                        } else {
                            LinearLayout.LayoutParams(width, height)
                        })
                            .apply {
                                setMargins(
                                    props.margin.left,
                                    props.margin.top,
                                    props.margin.right,
                                    props.margin.bottom
                                )
                                gravity =
                                    when (props.horiAlignment) {
                                        "center" -> Gravity.CENTER_HORIZONTAL
                                        "left" -> Gravity.START
                                        "right" -> Gravity.END
                                        else -> Gravity.NO_GRAVITY
                                    } or
                                            when (props.verAlignment) {
                                                "center" -> Gravity.CENTER_VERTICAL
                                                "top" -> Gravity.TOP
                                                "bottom" -> Gravity.BOTTOM
                                                else -> Gravity.NO_GRAVITY
                                            }
                            }
                } else {
                    DebugLogger.debugLog("here","its v linear layout ${props.height}")
                    if (props.width == "fullWidth") {
                        width = LinearLayout.LayoutParams.MATCH_PARENT
                    } else if (props.width == "fixed") {
                        width = props.constWidth
                    } else {
                        width = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    if (props.height == "fullHeight") {
                        height = LinearLayout.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else if (props.height == "fixed") {
                        height = props.constHeight
                    } else {
                        height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    layoutParams =
                        (if (weight != -1) {
                            LinearLayout.LayoutParams(width, height, weight.toFloat())
                        } else {
                            LinearLayout.LayoutParams(width, height)
                        }).apply {
                                setMargins(
                                    props.margin.left,
                                    props.margin.top,
                                    props.margin.right,
                                    props.margin.bottom
                                )
                                gravity =
                                    when (props.horiAlignment) {
                                        "center" -> Gravity.CENTER_HORIZONTAL
                                        "left" -> Gravity.START
                                        "right" -> Gravity.END
                                        else -> Gravity.NO_GRAVITY
                                    } or
                                            when (props.verAlignment) {
                                                "center" -> Gravity.CENTER_VERTICAL
                                                "top" -> Gravity.TOP
                                                "bottom" -> Gravity.BOTTOM
                                                else -> Gravity.NO_GRAVITY
                                            }
                            }
                }
            }

            else -> {
                // Other parent types always get WRAP_CONTENT in both directions. "fixed" and full
                // sizes are ignored here.
                width = LinearLayout.LayoutParams.WRAP_CONTENT
                height = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams =
                    LinearLayout
                        .LayoutParams(width, height)
                        .apply {
                            setMargins(props.margin.left, props.margin.top, props.margin.right, props.margin.bottom)
                            gravity = (when (props.horiAlignment) {
                                "center" -> Gravity.CENTER_HORIZONTAL
                                "left" -> Gravity.START
                                "right" -> Gravity.END
                                else -> Gravity.NO_GRAVITY
                            }) or when (props.verAlignment) {
                                "center" -> Gravity.CENTER_VERTICAL
                                "top" -> Gravity.TOP
                                "bottom" -> Gravity.BOTTOM
                                else -> Gravity.NO_GRAVITY
                            }
                        }
            }
        }
        progressBar.layoutParams = layoutParams
        progressBar.orientation = if (props.orientation == "vertical") Orientation.HORIZONTAL else Orientation.VERTICAL
        DebugLogger.debugLog("Progress Bar Properties", props.toString())
        progressBar.filledColor = ColorParser.parseColor(props.barColor)
        progressBar.unfilledColor = ColorParser.parseColor(props.barBgColor)
        // Empty or non-numeric counts become 0. For example maxCount "10" and curCount "3" show 3
        // of 10, while "abc" shows 0.
        val maxCount = props.maxCount.toIntOrNull() ?: 0
        val curCount = props.curCount.toIntOrNull() ?: 0
        DebugLogger.debugLog(
            "progress details",
            "maxCount:$maxCount currCount:$curCount orientation:${props.orientation}"
        )
        progressBar.maxProgress = maxCount
        progressBar.currentProgress = curCount
        parent.requestLayout()
        parent.addView(progressBar)
    }

    /**
     * Builds a copy component as an ImageComponent. The click listener is always created, even
     * without onClicks, and any failure is logged and nothing is added.
     */
    fun buildCopyComponent(
        template: JsonObject,
        message: JSONArray,
        props: JSONObject?,
        startIndex: Int?,
        endIndex: Int?,
        isSubtask: Boolean,
        index: Int,
        experienceId: String,
        startTime: String,
        screenName: String,
        variation: String,
        dynamicOptions: JSONObject?,
        metadata: JSONObject?,
        indexMap: HashMap<String, String>,
        context: Context,
        parent: ViewGroup,
        onSuccess: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        nudgeAcivityStarted: Boolean,
        clickIndex: Int
    ) {
        try {
            val targetRoot = resolveSubtaskTarget(
                message,
                props,
                startIndex,
                endIndex,
                template,
                index,
                isSubtask
            )

            // subTaskNum picks the template. A value of 1 uses the whole template, while any other
            // value looks up "pr_<n>", so 3 gives "pr_3". A null resolvedStart falls back to the
            // caller's startIndex.
            val (subTaskNum, resolvedStart) = targetRoot
            val rootName = "pr_$subTaskNum"
            val useStart = resolvedStart ?: startIndex

            // A null props throws here, and the outer catch ends the build with nothing added.
            DebugLogger.debugLog("JSONArrayRoots", props!!.toString())

            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            DebugLogger.debugLog("Copy", "Copy added")

            val propsElement = root.getAsJsonObject("props")
            val assetElement = propsElement?.get("asset")
            // The asset text is resolved on its own, without indexMap. A missing props object or
            // asset gives ("", "").
            val assetStr =
                if (propsElement != null && assetElement != null) {
                    TemplateResolver.resolveTemplateText(experienceId, assetElement.asString, useStart, message, dynamicOptions, metadata)
                } else {
                    Pair("", "")
                }
            DebugLogger.debugLog("CopyButton", root.toString())
            val component =
                GsonBuilder().registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer()).create()
                    .fromJson(root, ImageComponent::class.java)
            DebugLogger.debugLog("CopyButton1", root.toString())
            pushTask(component.id)
            // This checks the raw template, not the resolved root. A JSON null asset is blanked
            // first. The resolved asset applied further down still overrides it whenever that
            // result is non-null.
            if (template.getAsJsonObject("props").get("asset").isJsonNull) {
                component.props.asset = ""
            }
            val componentProps = getJsonObject("props", JSONObject(root.toString()))
            val onClick = componentProps?.let { getJsonObject("onClicks", it) }
            val vars = onClick?.let { getJsonObject("vars", it) }
            val function = onClick?.let { getString("function", it) }

            val fwi = onClick?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews", "$fwi")

            val actionType = onClick?.let { getInt("type", it) }
            // The numeric onClicks type is mapped to an action name. A missing type or any number
            // outside 1 to 11 gives "UNKNOWN", and a click then only logs fwi.
            val type =
                when (actionType) {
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
            // The target is resolved once, when the component is built. Later changes to indexMap
            // do not change the target a click uses.
            val (target, _) = TemplateResolver.resolveTemplateText(experienceId, onClick?.let { getString("target", it) } ?: "", useStart, message, dynamicOptions, metadata, indexMap)
            var clickListener =
                View.OnClickListener {
                    // fwi is logged on every click, before any action and even when type is
                    // UNKNOWN. choice_id is always this component's own resolved id.
                    fwi?.let {
                        DebugLogger.logWithSentinel(
                            "Kinesys",
                            AssociatedFWI(
                                question_id = it.getString("question_id"),
                                question_schema_id = it.getString("question_schema_id"),
                                choice_id = root.get("id").asString,
                                choice_schema_id = it.getString("choice_schema_id")
                            )
                        )
                    }
                    if (type != "UNKNOWN") {
                        // executeAction has no ROOT case. For ROOT, the click logs the interaction
                        // and then sets usingKeyInteraction, whether or not anything else
                        // happened.
                        if (type == "ROOT") {
                            DebugLogger.logWithSentinel("Kinesys","",LogInteraction(action = InteractionObject(target)))
                            executeAction(
                                type,
                                target,
                                context,
                                template,
                                component,
                                fwi,
                                experienceId,
                                clickIndex,
                                useStart,
                                message,
                                dynamicOptions,
                                metadata,
                                this@KinesysUiBuilder,
                                function,
                                screenName,
                                compProps = vars,
                                overallProps = componentProps,
                                startTime = startTime,
                                variation = variation,
                                indexMap,
                                template,
                                override = startIndex,
                                onSuccess = onSuccess,
                                onFailure = {
                                    usingKeyInteraction= true
                                }
                            )
                            usingKeyInteraction= true
                        } else {
                            // SUBMIT_FORM reads action, value and onClickTag from compProps. Here
                            // compProps is the whole props object, so those keys must sit directly
                            // under props.
                            executeAction(
                                type,
                                target,
                                context,
                                template,
                                component,
                                fwi,
                                experienceId,
                                clickIndex,
                                useStart,
                                message,
                                dynamicOptions,
                                metadata,
                                this@KinesysUiBuilder,
                                function,
                                screenName,
                                componentProps,
                                overallProps = componentProps,
                                startTime = startTime,
                                variation = variation,
                                indexMap,
                                template,
                                override = startIndex,
                                onSuccess = onSuccess,
                                onFailure = {
                                    usingKeyInteraction= true
                                }
                                )
                        }
                    }
                }
            // This runs after the listener is built, so the resolved asset is the one the renderer
            // sees. The ("", "") fallback also lands here and sets an empty asset.
            if (assetStr.component1() != null) {
                component.props.asset = assetStr.component1()
            }
            ComponentPropsApplier.applyProps(component.props, context, nudgeAcivityStarted)
            // Dispatchers.Main dispatches later, so the view is added after this method returns.
            // Exceptions thrown while rendering are not caught by this try.
            CoroutineScope(Dispatchers.Main).launch {
                ImageRenderer(context, component, parent, clickListener)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, "Copy Ui "))
        }
    }

    /**
     * Builds an image component the same way as buildCopyComponent. The difference is that a click
     * listener exists only when onClicks is present.
     */
    fun buildImageComponent(
        template: JsonObject,
        message: JSONArray,
        props: JSONObject?,
        startIndex: Int?,
        endIndex: Int?,
        isSubtask: Boolean,
        index: Int,
        experienceId: String,
        startTime: String,
        screenName: String,
        variation: String,
        dynamicOptions: JSONObject?,
        metadata: JSONObject?,
        indexMap: HashMap<String,String>,
        context: Context,
        parent: ViewGroup,
        onSuccess: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        nudgeAcivityStarted: Boolean,
        clickIndex: Int
    ) {
        try {
            val targetRoot = resolveSubtaskTarget(
                message,
                props,
                startIndex,
                endIndex,
                template,
                index,
                isSubtask
            )

            val (subTaskNum, resolvedStart) = targetRoot
            val rootName = "pr_$subTaskNum"
            val useStart = resolvedStart ?: startIndex
            DebugLogger.debugLog("Image", "Image added $subTaskNum")
            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            val propsElement = root.getAsJsonObject("props")
            val assetElement = propsElement?.get("asset")
            val assetStr =
                if (propsElement != null && assetElement != null) {
                    TemplateResolver.resolveTemplateText(experienceId, assetElement.asString, useStart, message, dynamicOptions, metadata)
                } else {
                    Pair("", "")
                }
            val gson = GsonBuilder().registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer()).create()
            val component =
                GsonBuilder().registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer()).create()
                    .fromJson(root, ImageComponent::class.java)
            pushTask(component.id)
            if (template.getAsJsonObject("props").get("asset").isJsonNull) {
                component.props.asset = ""
            }
            val componentProps = getJsonObject("props", JSONObject(root.toString()))
            val onClick = componentProps?.let { getJsonObject("onClicks", it) }
            val vars = onClick?.let { getJsonObject("vars", it) }
            val function = onClick?.let { getString("function", it) }
            val fwi = onClick?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews", "$fwi")
            val actionType = onClick?.let { getInt("type", it) }
            val type =
                when (actionType) {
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
            val (target, _) = TemplateResolver.resolveTemplateText(experienceId, onClick?.let { getString("target", it) } ?: "", useStart, message, dynamicOptions, metadata, indexMap)
            // No listener when the component has no click configuration
            var clickListener =
                onClick?.let {
                    View.OnClickListener {
                        fwi?.let {
                            DebugLogger.logWithSentinel(
                                "Kinesys",
                                AssociatedFWI(
                                    question_id = it.getString("question_id"),
                                    question_schema_id = it.getString("question_schema_id"),
                                    choice_id = root.get("id").asString,
                                    choice_schema_id = it.getString("choice_schema_id")
                                )
                            )
                        }
                        if (type != "UNKNOWN") {
                            if (type == "ROOT") {
                                DebugLogger.logWithSentinel("Kinesys","",LogInteraction(action = InteractionObject(target)))
                                executeAction(
                                    type,
                                    target,
                                    context,
                                    template,
                                    component,
                                    fwi,
                                    experienceId,
                                    clickIndex,
                                    useStart,
                                    message,
                                    dynamicOptions,
                                    metadata,
                                    this@KinesysUiBuilder,
                                    function,
                                    screenName,
                                    onClick,
                                    overallProps = componentProps,
                                    startTime = startTime,
                                    variation = variation,
                                    indexMap,
                                    template,
                                    override = startIndex,
                                    onSuccess = onSuccess,
                                    onFailure = {
                                        usingKeyInteraction= true
                                    }
                                )
                                usingKeyInteraction= true
                            } else {
                                // Here compProps is the onClicks object, so for SUBMIT_FORM the
                                // action, value and onClickTag keys must sit inside onClicks.
                                executeAction(
                                    type,
                                    target,
                                    context,
                                    template,
                                    component,
                                    fwi,
                                    experienceId,
                                    clickIndex,
                                    useStart,
                                    message,
                                    dynamicOptions,
                                    metadata,
                                    this@KinesysUiBuilder,
                                    function,
                                    screenName,
                                    onClick,
                                    overallProps = componentProps,
                                    startTime = startTime,
                                    variation = variation,
                                    indexMap,
                                    template,
                                    override = startIndex,
                                    onSuccess = onSuccess,
                                    onFailure = {
                                        usingKeyInteraction= true
                                    }
                                )
                            }
                        }
                    }
                }
            if (assetStr.component1() != null) {
                component.props.asset = assetStr.component1()
            }
            var imageView = ComponentPropsApplier.applyProps(component.props, context, nudgeAcivityStarted)
            // The view returned by applyProps is what gets rendered. As above, rendering errors
            // escape this method's catch.
            CoroutineScope(Dispatchers.Main).launch {
                ImageCoroutine(imageView, context, component, parent, clickListener)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, "Image Ui "))
        }
    }

    /**
     * Builds a container. Its component is read with plain Gson, and its properties come from the
     * raw template with ContainerPropertiesDeserializer.
     */
    fun buildContainerComponent(
        template: JsonObject,
        message: JSONArray,
        props: JSONObject,
        startIndex: Int?,
        endIndex: Int?,
        isSubtask: Boolean,
        index: Int,
        experienceId: String,
        startTime: String,
        screenName: String,
        variation: String,
        dynamicOptions: JSONObject?,
        metadata: JSONObject?,
        indexMap: HashMap<String,String>,
        context: Context,
        parent: ViewGroup,
        onSuccess: () -> Unit,
        nudgeAcivityStarted: Boolean,
        clickIndex: Int
    ) {
        try {
            val targetRoot = resolveSubtaskTarget(
                message,
                props,
                startIndex,
                endIndex,
                template,
                index,
                isSubtask
            )

            val (subTaskNum, resolvedStart) = targetRoot
            val rootName = "pr_$subTaskNum"
            val useStart = resolvedStart ?: startIndex

            DebugLogger.debugLog("Image", "Image added $subTaskNum")
            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            val gson = GsonBuilder().registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer()).create()
            val component =
                Gson()
                    .fromJson(root, ContainerComponent::class.java)
            pushTask(component.id)
            val componentProps = getJsonObject("props", JSONObject(root.toString()))
            val onClick = componentProps?.let { getJsonObject("onClicks", it) }
            val vars = onClick?.let { getJsonObject("vars", it) }
            val function = onClick?.let { getString("function", it) }
            val fwi = onClick?.let { getJsonObject("fwi", it) }
            DebugLogger.infoLog("InteractionViews", "$fwi")
            val actionType = onClick?.let { getInt("type", it) }
            val type =
                when (actionType) {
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
                    // Unknown type fallback
                    else -> "UNKNOWN"
                }
            val (target, _) = TemplateResolver.resolveTemplateText(experienceId, onClick?.let { getString("target", it) } ?: "", useStart, message, dynamicOptions, metadata, indexMap)
            var clickListener =
                onClick?.let {
                    View.OnClickListener {
                        fwi?.let {
                            // When fwi is present, onSuccess runs on click before logging. This is
                            // separate from the onSuccess handed to executeAction below.
                            onSuccess()
                            DebugLogger.logWithSentinel(
                                "Kinesys",
                                AssociatedFWI(
                                    question_id = it.getString("question_id"),
                                    question_schema_id = it.getString("question_schema_id"),
                                    choice_id = root.get("id").asString,
                                    choice_schema_id = it.getString("choice_schema_id")
                                )
                            )
                        }
                        if (type != "UNKNOWN") {
                            if (type == "ROOT") {
                                DebugLogger.logWithSentinel("Kinesys","",LogInteraction(action = InteractionObject(target)))
                                executeAction(
                                    type,
                                    target,
                                    context,
                                    template,
                                    component,
                                    fwi,
                                    experienceId,
                                    clickIndex,
                                    useStart,
                                    message,
                                    dynamicOptions,
                                    metadata,
                                    this@KinesysUiBuilder,
                                    function,
                                    screenName,
                                    onClick,
                                    overallProps = componentProps,
                                    startTime = startTime,
                                    variation = variation,
                                    indexMap,
                                    template,
                                    override = startIndex,
                                    onSuccess ={ _, _, _, _, _ ->
                                        onSuccess()
                                    },
                                    onFailure = {
                                        usingKeyInteraction = true
                                    }
                                )
                                usingKeyInteraction = true
                            } else {
                                // Container non-ROOT clicks pass the whole props object as
                                // compProps. ROOT clicks pass onClicks instead.
                                executeAction(
                                    type,
                                    target,
                                    context,
                                    template,
                                    component,
                                    fwi,
                                    experienceId,
                                    clickIndex,
                                    useStart,
                                    message,
                                    dynamicOptions,
                                    metadata,
                                    this@KinesysUiBuilder,
                                    function,
                                    screenName,
                                    componentProps,
                                    overallProps = componentProps,
                                    startTime = startTime,
                                    variation = variation,
                                    indexMap,
                                    template,
                                    override = startIndex,
                                    onSuccess ={ _, _, _, _, _ ->
                                        onSuccess()
                                    },
                                    onFailure = {
                                        usingKeyInteraction = true
                                    }
                                )
                            }
                        }
                    }
                }

            componentProps?.let {
                // ContainerProperties are parsed from the raw template's props with the custom
                // deserializer. The ids, texts and child templates come from the resolved root.
                // Without props nothing is built.
                applyContainerProps(context, root,template, componentProps, parent, experienceId, nudgeAcivityStarted, properties = gson.fromJson(template.getAsJsonObject("props"),ContainerProperties::class.java),id= component.id, clickIndex = clickIndex)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, "Container Ui "))
        }
    }

    /**
     * Builds a container shown through OverlayManager instead of being added to a parent.
     */
    fun buildOverlayComponent(
        template: JsonObject,
        message: JSONArray,
        props: JSONObject,
        startIndex: Int?,
        endIndex: Int?,
        isSubtask: Boolean,
        index: Int,
        experienceId: String,
        startTime: String,
        screenName: String,
        variation: String,
        dynamicOptions: JSONObject?,
        metadata: JSONObject?,
        indexMap: HashMap<String,String>,
        context: Context,
        onSuccess: () -> Unit,
        nudgeAcivityStarted: Boolean
    ) {
        try {
            val targetRoot = resolveSubtaskTarget(
                message,
                props,
                startIndex,
                endIndex,
                template,
                index,
                isSubtask
            )

            val (subTaskNum, resolvedStart) = targetRoot
            val rootName = "pr_$subTaskNum"
            val useStart = resolvedStart ?: startIndex

            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            val gson = GsonBuilder().registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer()).create()
            val component =
                Gson()
                    .fromJson(root, ContainerComponent::class.java)
            pushTask(component.id)

            val componentProps = getJsonObject("props", JSONObject(root.toString()))
            val onClick = componentProps?.let { getJsonObject("onClicks", it) }
            val vars = onClick?.let { getJsonObject("vars", it) }
            val function = onClick?.let { getString("function", it) }
            val fwi = onClick?.let { getJsonObject("fwi", it) }
            DebugLogger.infoLog("InteractionViews", "$fwi")
            val actionType = onClick?.let { getInt("type", it) }
            val type =
                when (actionType) {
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
            val (target, _) = TemplateResolver.resolveTemplateText(experienceId, onClick?.let { getString("target", it) } ?: "", useStart, message, dynamicOptions, metadata, indexMap)
            var clickListener =
                onClick?.let {
                    View.OnClickListener {
                        fwi?.let {
                            // As in containers, onSuccess runs on click whenever fwi exists,
                            // before the action itself.
                            onSuccess()
                            DebugLogger.logWithSentinel(
                                "Kinesys",
                                AssociatedFWI(
                                    question_id = it.getString("question_id"),
                                    question_schema_id = it.getString("question_schema_id"),
                                    choice_id = root.get("id").asString,
                                    choice_schema_id = it.getString("choice_schema_id")
                                )
                            )
                        }
                        if (type != "UNKNOWN") {
                            executeAction(
                                type,
                                target,
                                context,
                                template,
                                component,
                                fwi,
                                experienceId,
                                useStart,
                                useStart,
                                message,
                                dynamicOptions,
                                metadata,
                                this@KinesysUiBuilder,
                                function,
                                screenName,
                                onClick,
                                overallProps = componentProps,
                                startTime = startTime,
                                variation = variation,
                                indexMap,
                                template,
                                override = startIndex,
                                onSuccess ={ _, _, _, _, _ ->
                                    onSuccess()
                                },
                                onFailure = {
                                    usingKeyInteraction = true
                                }
                            )
                        }
                    }
                }

            componentProps?.let {
                val applyConfig = applyOverlayContainerProps(context, root, template, componentProps, experienceId, nudgeAcivityStarted, properties = gson.fromJson(template.getAsJsonObject("props"),ContainerProperties::class.java),id= component.id)
                // A null result from showOverlay throws here and is logged by the catch below, so
                // no overlay appears.
                OverlayManager.showOverlay(context = context, config = applyConfig)!!
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, "Overlay Ui "))
        }
    }

    /**
     * Runs a click action by name. EVENT, CLAIM, CB, NOTHING, STREAK_REPAIR and UNKNOWN do nothing
     * here. Only SUBMIT_FORM catches its own exceptions.
     */
    fun executeAction(
        action: String,
        target: String,
        context: Context,
        root: JsonObject,
        component: ImageComponent,
        fwi: JSONObject?,
        experienceId: String,
        delay: Int?,
        startIndex: Int?,
        message: JSONArray,
        dynamicOptions: JSONObject?,
        metadata: JSONObject?,
        builder: KinesysUiBuilder,
        function:String?,
        screenName: String,
        compProps: JSONObject?,
        overallProps: JSONObject?,
        startTime: String,
        variation: String,
        indexMap: HashMap<String, String> ,
        template: JsonObject?,
        override :Int?,
        onSuccess: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFailure: () -> Unit
    ) {
        when (action) {
            "EVENT" -> {
            }

            "NEXT_NUDGE" -> {
                // This throws when transitionAnimationManager is null. Only the SUBMIT_FORM branch
                // catches exceptions inside executeAction.
                transitionAnimationManager!!.transition(
                    context,
                    root,
                    template,
                    experienceId,
                    startIndex,
                    message,
                    dynamicOptions,
                    metadata,
                    overrideIndex = override,
                    indexMap
                )
            }

            "DEEP_LINK" -> {
                DebugLogger.logWithSentinel("Kinesys","",LogInteraction(action = InteractionObject(target)))
                val intent = Intent(Intent.ACTION_VIEW, TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1().toUri()).apply{
                    // NEW_TASK is required because context may not be an Activity. Starting an
                    // activity from a non-Activity context without it throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }

            "EXTERNAL_URL" -> {
                DebugLogger.logWithSentinel("Kinesys","",LogInteraction(action = InteractionObject(TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1())))
                val resolvedUrl = TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1()
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(resolvedUrl)
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                if (target.contains(".apk")) {
                    val resolvedUrlPdf = TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1()
                    // Encoding keeps the inner URL's own ? and & from splitting the viewer's
                    // query. For example "a b&c" becomes "a+b%26c".
                    val pdfUrl = URLEncoder.encode(resolvedUrlPdf, "UTF-8")
                    val googleDocsUrl = "https://docs.google.com/gview?url=$pdfUrl&embedded=true"
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, googleDocsUrl.toUri()).apply {
                            setPackage("com.android.chrome")
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        }
                    )
                } else {
                    // Links with no handling app are dropped silently instead of throwing
                    // ActivityNotFoundException.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    }
                }
            }

            "CLAIM" -> {
            }

            "CLOSE" -> {
                // CLOSE records a dismiss and a click, marks action 1 as not taken, and then
                // clears the overlay's children.
                userEvent[EventConstants.EVENT_DISMISS] = true
                userEvent[EventConstants.EVENT_CLICK] = true
                userEvent[EventConstants.EVENT_ACTION_1] = false
                OverlaySingletonView.nullifyChildren()
            }

            "CB" -> {

            }

            "NOTHING" -> {

            }

            "STREAK_REPAIR" -> {

            }

            "UNKNOWN" -> {}
            "SUBMIT_FORM"->{
                try {
                // A null compProps, or one without an "action" object, throws here and is logged
                // by the catches below. No state is written in that case.
                val action = compProps!!.getJSONObject("action")?:throw Error("target not found")
                val actionType = action.getString("actionType")
                // The next template key is "pr_" plus the raw function name, so function "2" gives
                // "pr_2" and a null function gives just "pr_". This key is used for the re-render
                // below whatever actionType is.
                val target = "pr_"+(function?:"")

                // The key that gets written is the evaluated function, not the raw name. With a
                // null function, toString() on the null result makes the key the literal string
                // "null".
                val resolvedKey = function?.let { StateEditor.processAndEvaluate(
                    it,
                    startIndex,
                    message,
                    dynamicOptions,
                    metadata,
                    index = indexMap) }.toString()
                val valuePro =  compProps?.getString("value")?.let { TemplateResolver.resolveTemplateText(experienceId, it, startIndex, message, dynamicOptions, metadata, indexMap).component1() }
                val onClickTag  =  compProps?.getString("onClickTag")
                if (onClickTag != null && onClickTag.isNotEmpty()) {
                    // This writes into the caller's own indexMap. Every later template resolution
                    // that shares the map sees the tag, including the re-render below. A missing
                    // "value" throws before this point and ends in the catches below.
                    indexMap += onClickTag to valuePro!!
                }
                    // Only action types starting with "UPDATE" touch state. The false each branch
                    // yields is discarded. Any other actionType goes straight on to the template
                    // lookup.
                    if(actionType.startsWith("UPDATE")) {
                        when (actionType) {
                            "UPDATE" -> {
                                val value = valuePro
                                // The resolved text is classified by svType. STRING and NUM are
                                // set directly, an array replaces the whole stored array, BOOLEAN
                                // is parsed from the string, and any other type is ignored.
                                when (value.svType()) {
                                    SVType.STRING, SVType.NUM -> {
                                        StateEditor.setValue(resolvedKey, value, indexMap)
                                        DebugLogger.debugLog("SUBMIT_STRING_CHECK",
                                            "$resolvedKey $value, $indexMap")
                                    }

                                    SVType.JSONARRAY -> {
                                        val jsonArray = value.asSVJsonArray()
                                        StateEditor.setArray(resolvedKey, jsonArray, indexMap)
                                    }

                                    SVType.BOOLEAN ->{
                                        StateEditor.setFromString(resolvedKey, value, indexMap)
                                    }

                                    else -> {

                                    }
                                }
                                false
                            }

                            "UPDATE_ARRAY_ADD" -> {
                                val value = valuePro
                                when (value.svType()) {
                                    SVType.STRING, SVType.NUM -> {
                                        StateEditor.setValue(resolvedKey, value, indexMap)
                                    }

                                    SVType.JSONARRAY -> {
                                        val jsonArray = value.asSVJsonArray()
                                        for (result in jsonArray) {
                                            // A null element throws here. Elements already added
                                            // before it stay added.
                                            StateEditor.modifyArray(resolvedKey, result!!, StateEditor.Modify.ADD, indexMap)
                                            DebugLogger.debugLog("MODIFY_STRING_CHECK2", "$resolvedKey $result, $indexMap")
                                        }
                                    }

                                    else -> {

                                    }
                                }

                                false
                            }

                            "UPDATE_ARRAY_REMOVE" -> {
                                val value = valuePro
                                when (value.svType()) {
                                    SVType.STRING, SVType.NUM -> {
                                        StateEditor.setValue(resolvedKey, value, indexMap)
                                    }

                                    SVType.JSONARRAY -> {
                                        val jsonArray = value.asSVJsonArray()
                                        for (result in jsonArray) {
                                            StateEditor.modifyArray(resolvedKey, result!!, StateEditor.Modify.REMOVE, indexMap)
                                            DebugLogger.debugLog("MODIFY_STRING_CHECK2", "$resolvedKey $result, $indexMap")
                                        }
                                    }

                                    else -> {

                                    }
                                }
                                false
                            }

                            else -> {

                            }
                        }
                    }
                   val jsonElement = ComponentInflater.getTemplateFromKey(target)
                   // transitionJson changes only when the next template has a "transition" key. If
                   // it also has "priority_template", the template under "priority_<name>" is used
                   // instead; for example "x" gives "priority_x".
                   if (jsonElement.has("transition")) {
                       if(jsonElement.has("priority_template")) {
                           val forPriority = "priority_"+jsonElement.getString("priority_template")
                           transitionJson = ComponentInflater.getTemplateFromKey(forPriority)
                       }else{
                           transitionJson = jsonElement
                       }
                   }
                   // A fresh empty map is used for each submit, so Kinesys listeners start with no
                   // resolved keys.
                   val resolvedKeyStrings = mutableMapOf<String, Pair<List<String>, Boolean>>()
                   component.props?.let {
                       // Listeners are registered on Main, then usingKeyInteraction is cleared.
                       // The re-render is posted to mainHandler, so it runs after this coroutine
                       // body has finished. Exceptions thrown inside this launch are not caught by
                       // the surrounding try.
                       CoroutineScope(Dispatchers.Main).launch {
                           registerSentinelListener(context,component,it,false,index = indexMap)
                           registerSentinelListenerKinesys(context,component,it,false,resolvedKeyStrings)
                           subscribeNudgeEvents("nudge::$experienceId",indexMap = indexMap)
                           builder.usingKeyInteraction= false
                           mainHandler.post {
                               // The current nudge is torn down and the next template rendered
                               // only while componentList still holds components. If it is empty,
                               // the state updates above stay applied but nothing is redrawn.
                               if (componentList.isNotEmpty()) {
                                   destroyKinesysNudge(experienceId!!)
                                   CoroutineScope(Dispatchers.Main).launch {
                                       // nudgeStarted is reset before renderTemplate so the next
                                       // template is treated as a fresh start. It runs in a new
                                       // coroutine, after destroyKinesysNudge has returned.
                                       SentinelUiBuilder.nudgeStarted = false
                                       renderTemplate(jsonElement, component.id, experienceId, true)
                                   }
                               }
                           }
                       }

                   }

                }catch (e: IllegalArgumentException) {
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, """SUBTASK-PROPS: """.trimIndent()))
                } catch (e: JSONException) {
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, """SUBTASK-PROPS: """.trimIndent()))
                } catch (e: Exception) {
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, """SUBTASK-PROPS: """.trimIndent()))
                }
            }
        }
    }
}
