/*
 * Turns JSON widget templates into Android views and connects their clicks to tracking and
 * actions. generateUi and update store the page container, root JSON and completion callback, then
 * run renderUi on an IO coroutine. renderUi records the page identity and the widget state, builds
 * widgetRenderer and passes the "widgets" array to renderWidgets. renderWidgets merges each widget
 * with its state entry and dispatches on its numeric type to one builder method. The builders
 * resolve state and placeholders, deserialize a component, register its id with enqueueTask and
 * draw on the main dispatcher. componentList and isAnimating, guarded by the componentList lock,
 * decide when onComplete runs.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.AdapterView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.Spinner
import com.google.gson.JsonParser
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.core.CheckpointManager
import com.zenmevan.nudgecorev2.Sentinel.model.CheckPoint
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.LabeledSpinnerAdapter
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.KinesysComponent
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.net.toUri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ComponentState
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.Orientation
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.NudgeWidget
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerPropsDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.DataSourceItem
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import java.net.URLEncoder
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KinesysUiBuilder {

    /**
     * Set to true after a ROOT click and by every onFailure callback given to executeAction. The
     * SUBMIT_FORM branch of executeAction sets it back to false once it has registered its
     * listeners, just before it posts the redraw.
     */
    var usingKeyInteraction = false

    /**
     * Maps a component id to its chosen value. renderUi replaces it with the caller's customData
     * map, so the selections renderSelectUi writes here also appear in that caller-owned map. The
     * init block logs it 1.5 s after construction.
     */
    var valueMap: HashMap<String, String> = HashMap()

    var stringValue: String? = null

    var jsonValue: JSONObject? = null

    var callback: (() -> Unit)? = null

    var primaryValue: String? = null

    var secondaryValue: String? = null

    var currentExperienceId: String? = null

    var currentStartTime: String? = null

    var currentScreenName: String? = null

    var currentMessage: JSONArray? = null

    /**
     * Template kept for a transition after a form submit. The SUBMIT_FORM branch of executeAction
     * stores the next template here, or the "priority_" template that the next template names.
     */
    var transitionJson: JSONObject? = null

    var currentDynamicOptions: JSONObject? = null

    var currentMetadata: JSONObject? = null

    var currentProps: JSONObject? = null

    var isAnimating = false

    var attributes = HashMap<String, String>()

    var currentContainerId: String? = null

    /**
     * The page's root view group, set by generateUi. renderTemplate draws into it,
     * destroyKinesysNudge removes all its views, and the click trackers receive it with each
     * tracked click.
     */
    var container: ViewGroup? = null

    /**
     * These four are filled by renderUi and passed by renderWidgets to every builder. pageName
     * holds rootId, containerTag holds rootName, pendingRootName holds taskId and activeId holds
     * taskName, so their names do not match their contents.
     */
    var pageName: String = ""
    var containerTag: String = ""
    var pendingRootName: String = ""
    var activeId: String = ""

    /**
     * Data rows of the task, taken from the "data" array of generateUi's taskData. renderWidgets
     * passes it to every builder; getTaskId and the template resolver index into it by row.
     */
    var interactionArray: JSONArray? = null

    /**
     * Per-row state keyed by row id, taken from taskStatus's "subTasks". Only a non-empty object
     * replaces the value, so an empty "subTasks" keeps the previous page's map.
     */
    var componentJSON: JSONObject? = null

    /**
     * Root JSON of the flow, stored by generateUi. A top-level renderUi installs it as
     * ComponentInflater.templates. SUBMIT_FORM looks up its next template by key in that table.
     */
    var compiledJson: JSONObject? = null

    /**
     * renderUi sets this to the same templateData object it puts in stateJson.
     */
    var configJson: JSONObject? = null

    /**
     * Stored by generateUi only when taskData is non-null, so a call without task data keeps the
     * earlier value.
     */
    var taskJson: JSONObject? = null

    var taskClickJson: JSONObject? = null

    private var storedJson: JSONObject = JSONObject()

    private var customData = HashMap<String, String>()

    /**
     * Ids of components that are deserialized but not yet reported as drawn. enqueueTask adds ids,
     * removePending removes one and destroyKinesysNudge clears the list. The list also serves as
     * the lock for itself and isAnimating.
     */
    val componentList = ArrayList<String>()

    /**
     * Handler on the main looper. enqueueTask posts the 100 ms flush through it and SUBMIT_FORM
     * posts its redraw through it. removePending and destroyKinesysNudge each cancel every message
     * it still holds, not only the flush.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by generateUi to onUIRendered. It runs when the last pending id is removed while a flush
     * is scheduled, or when the scheduled flush finds ids still pending. Whichever happens first
     * clears isAnimating, so it runs at most once per batch.
     */
    var onComplete: (() -> Unit)? = null

    /**
     * Read through the builder by ClickTracker when a click is tracked.
     */
    var analyticsJson: JSONObject? = null

    /**
     * Built by renderUi with "root_id" and "component_id" both set to rootId. The click trackers
     * receive it with every tracked click.
     */
    var actionProps: JSONObject? = null

    /**
     * Widget state keyed by widget id, taken from renderUi's templateData or a rendered template's
     * "fwi". renderWidgets needs it non-null and needs an entry for every widget it draws. A
     * missing entry raises inside the loop, and that widget is skipped.
     */
    var stateJson: JSONObject? = null

    /**
     * Sizes and places a progress bar from container props, copies its colours and counts, and
     * adds it to parent. Width "fullWidth" becomes MATCH_PARENT, "fixed" becomes constWidth and
     * any other value becomes WRAP_CONTENT. Height follows the same rule with "fullHeight" and
     * constHeight. How weight and size combine depends on the parent's type and orientation.
     */
    fun applyProgressBarLayout(
        parent: ViewGroup,
        props: ContainerProperties,
        progressBar: ProgressBarView
    ) {
        val layoutParams: ViewGroup.MarginLayoutParams
        var width: Int
        var height: Int
        // -1 means no layout weight. Only the LinearLayout branches read it. A weight of 1 makes
        // the bar take its share of the free space along the parent's orientation.
        var weight = -1

        when (parent) {
            is FrameLayout -> {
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
                // A FrameLayout has no weights, so only size, margins and gravity apply here. The
                // weight set above is not read in this branch.
                layoutParams =
                    FrameLayout.LayoutParams(width, height).apply {
                        setMargins(props.margin.left, props.margin.top, props.margin.right, props.margin.bottom)
                        // Horizontal and vertical gravity are combined with OR. Example:
                        // horiAlignment "center" with verAlignment "bottom" gives
                        // CENTER_HORIZONTAL or BOTTOM. An unknown value gives NO_GRAVITY, which is
                        // 0, so the other axis keeps its setting.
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
                // In a horizontal row only "fullWidth" sets a weight, so the bar stretches along
                // the row. "fullHeight" just fills the row's height and adds no weight.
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
                    // The three-argument constructor is used only when a weight was chosen above.
                    // Otherwise the default weight of the two-argument constructor applies.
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
                    // In a vertical column the roles swap. Only "fullHeight" sets a weight, and
                    // "fullWidth" is a plain MATCH_PARENT.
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
                // Any other parent type gets wrap-content size and no weight, whatever the width
                // and height props say. Margins and the combined gravity still apply.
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
        // Only the exact string "vertical" makes a vertical bar. Every other value, including an
        // empty one, makes it horizontal.
        progressBar.orientation = if (props.orientation == "vertical") Orientation.VERTICAL else Orientation.HORIZONTAL
        DebugLogger.debugLog("Progress Bar Properties", props.toString())
        progressBar.filledColor = ColorParser.parseColor(props.barColor)
        progressBar.unfilledColor = ColorParser.parseColor(props.barBgColor)
        // Counts arrive as strings, and a value that does not parse as an integer becomes 0.
        // Example: maxCount "10" with curCount "7.5" gives a bar at 0 of 10.
        val maxCount = props.maxCount.toIntOrNull() ?: 0
        val curCount = props.curCount.toIntOrNull() ?: 0
        DebugLogger.debugLog(
            "progress details",
            "maxCount:$maxCount currCount:$curCount orientation:${props.orientation}"
        )
        progressBar.maxProgress = maxCount
        progressBar.currentProgress = curCount
        parent.requestLayout()
        // The bar is attached last, after its layout params, orientation, colours and counts are
        // set. parent gets the view with everything already configured.
        parent.addView(progressBar)
    }

    /**
     * Builds a copy button. The state variant and placeholders are resolved and the result becomes
     * an ImageComponent. A click listener is always built: it copies and reports through
     * handleCopyClick and, for a known action type, also runs executeAction. ImageRenderer draws
     * the view on the main dispatcher. Any exception is logged with the "Copy Ui " prefix and no
     * button is drawn.
     */
    fun buildCopyComponent(
        template: JsonObject,
        message: JSONArray?,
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
            // getTaskId returns two things: the state number to render, and the index of a fixed
            // row when the props' dataSource names one.
            val targetRoot = getTaskId(
                message,
                props,
                startIndex,
                endIndex,
                template,
                index,
                isSubtask
            )

            val (subTaskNum, resolvedStart) = targetRoot
            // State 1 renders the template as it is. Any other state N renders the child named
            // "pr_N"; for example, state 3 reads "pr_3".
            val rootName = "pr_$subTaskNum"
            // A row chosen by the dataSource takes precedence over the startIndex passed in. All
            // later resolution uses this index.
            val useStart = resolvedStart ?: startIndex

            // props is dereferenced here, so it must not be null. A null value raises, the catch
            // below logs it, and no button is built.
            DebugLogger.debugLog("JSONArrayRoots", props!!.toString())

            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            DebugLogger.debugLog("Copy", "Copy added")

            val propsElement = root.getAsJsonObject("props")
            val assetElement = propsElement?.get("asset")
            // The asset string is resolved on its own, and the first element of the pair is the
            // resolved text. Without props or an asset, both elements are empty strings.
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
            // The id joins componentList. As long as any id is there, removePending does not call
            // onComplete.
            enqueueTask(component.id)
            // Only an explicit JSON null asset in the unresolved template triggers this. It sets
            // the asset to an empty string instead of leaving it null.
            if (template.getAsJsonObject("props").get("asset")?.isJsonNull == true) {
                component.props.asset = ""
            }
            // The resolved template is reparsed as org.json so the getJsonObject and getString
            // helpers can read onClicks. vars, function and fwi are each null when onClicks is
            // absent.
            val componentProps = getJsonObject("props", JSONObject(root.toString()))
            val onClick = componentProps?.let { getJsonObject("onClicks", it) }
            val vars = onClick?.let { getJsonObject("vars", it) }
            val function = onClick?.let { getString("function", it) }

            val fwi = onClick?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews", "$fwi")

            val actionType = onClick?.let { getInt("type", it) }
            // Maps the numeric onClicks "type" to an action name; for example, 6 gives "CLOSE" and
            // 11 gives "SUBMIT_FORM". A missing onClicks or any number outside 1 to 11 gives
            // "UNKNOWN", and the listener then skips executeAction.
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
            // The target is resolved with the local vars in indexMap. A missing target becomes ""
            // before resolution, and only the resolved text is kept.
            val (target, _) = TemplateResolver.resolveTemplateText(experienceId, onClick?.let { getString("target", it) } ?: "", useStart, message, dynamicOptions, metadata, indexMap)
            var clickListener =
                View.OnClickListener {
                    // handleCopyClick takes its arguments by position. screenName is reported as
                    // DISPLAY_ID, startTime as CAMPAIGN_NAME and variation as DISPLAY_NAME, and
                    // vars is tracked as the secondary interaction. The mutable holders wrap
                    // values that it reads through .element.
                    handleCopyClick(type, Ref.ObjectRef<String>().apply { element = target }, context, Ref.ObjectRef<JsonObject>().apply { element = root }, component, fwi, experienceId,
                        Ref.ObjectRef<Int?>().apply { element = useStart }, message, dynamicOptions, metadata, indexMap, function, screenName, vars, startTime, variation, onSuccess, clickIndex, it)
                    // When onClicks has "fwi", the chosen answer is logged with this widget's id
                    // as choice_id. The question and choice schema ids come from the fwi object.
                    fwi?.let {
                        DebugLogger.logWithSentinel(
                            "Kinesys",
                            AssociatedFWI(
                                question_id = it.getString("question_id"),
                                question_schema_id = it.getString("question_schema_id"),
                                choice_id = root.get("id").asString,
                                choice_schema_id = it.getString("choice_schema_id")
                            ).toString()
                        )
                    }
                    if (type != "UNKNOWN") {
                        // executeAction has no "ROOT" branch. For a ROOT click, the visible
                        // effects are the interaction log above and setting usingKeyInteraction.
                        // vars goes in as compProps.
                        if (type == "ROOT") {
                            DebugLogger.logWithSentinel("Kinesys", LogInteraction(action = InteractionObject(target)).toString())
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
                            // Every known type other than ROOT passes the whole props object as
                            // compProps. The SUBMIT_FORM branch reads "action", "value" and
                            // "onClickTag" from it.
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
            // Replaces the asset with the text resolved above. When props or asset were missing,
            // this sets the asset to "".
            if (assetStr.component1() != null) {
                component.props.asset = assetStr.component1()
            }
            // The props are finalized before the coroutine below starts, so the renderer sees the
            // resolved asset and the adjusted props.
            ComponentPropsApplier.applyProps(component.props, context, nudgeAcivityStarted)
            // Views are created on the main dispatcher because the builders may run on the IO
            // coroutine that generateUi starts.
            CoroutineScope(Dispatchers.Main).launch {
                ImageRenderer(context, component, parent, Ref.ObjectRef<View.OnClickListener?>().apply { element = clickListener }, this@KinesysUiBuilder).render()
            }
        } catch (e: Exception) {
            // An exception raised after enqueueTask leaves the id in componentList. It then waits
            // for the scheduled flush or for destroyKinesysNudge to clear the list.
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Copy Ui ")))
        }
    }

    /**
     * Builds an image much like buildCopyComponent. The listener exists only when the component
     * has onClicks. A click logs fwi and runs executeAction with onClick as compProps; no click
     * tracker or NUDGE_COMPONENT_CTA_CLICK report is involved. ImageCoroutine draws the view on
     * the main dispatcher, using what ComponentPropsApplier.applyProps returns. Errors are logged
     * with the "Image Ui " prefix.
     */
    fun buildImageComponent(
        template: JsonObject,
        message: JSONArray?,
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
            val targetRoot = getTaskId(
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
            // The id is registered before any listener or view exists. A component that later
            // fails to draw therefore still counts as pending.
            enqueueTask(component.id)
            // The check reads the unresolved template. A placeholder that resolves to nothing does
            // not trigger it; only an explicit JSON null asset does.
            if (template.getAsJsonObject("props").get("asset")?.isJsonNull == true) {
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
                                ).toString()
                            )
                        }
                        // "UNKNOWN" skips the action entirely, but the fwi answer above is still
                        // logged.
                        if (type != "UNKNOWN") {
                            if (type == "ROOT") {
                                DebugLogger.logWithSentinel("Kinesys", LogInteraction(action = InteractionObject(target)).toString())
                                // For ROOT the interaction is logged before executeAction, which
                                // has no ROOT branch. The flag is then set whatever happened
                                // inside.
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
            // The value applyProps returns is the first argument to ImageCoroutine, next to the
            // component itself.
            var imageView = ComponentPropsApplier.applyProps(component.props, context, nudgeAcivityStarted)
            CoroutineScope(Dispatchers.Main).launch {
                ImageCoroutine(imageView, context, component, parent, clickListener, this@KinesysUiBuilder)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Image Ui ")))
        }
    }

    /**
     * Builds a container. Its properties come from the unresolved template's props and its child
     * widgets from the resolved root's "widgets". applyContainerProps builds the view and adds it
     * to parent. This happens only when the resolved JSON has props; otherwise the registered id
     * stays pending. Errors are logged with the "Container Ui " prefix.
     */
    fun buildContainerComponent(
        template: JsonObject,
        message: JSONArray?,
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
            val targetRoot = getTaskId(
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
            // State 1 keeps the template; any other state reads its "pr_N" child before
            // placeholder resolution.
            val rootElement = if (subTaskNum != 1) TemplateResolver.findTemplate(template, rootName) else template
            val root = TemplateResolver.resolveTemplate(experienceId, rootElement, useStart, message, dynamicOptions, metadata, indexMap)
            val gson = GsonBuilder().registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer()).create()
            // A plain Gson reads the component. The ContainerPropertiesDeserializer instance above
            // is used only for the properties read from the template below.
            val component =
                Gson()
                    .fromJson(root, ContainerComponent::class.java)
            // applyContainerProps removes this same id once the container view has been added.
            enqueueTask(component.id)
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
                            onSuccess()
                            DebugLogger.logWithSentinel(
                                "Kinesys",
                                AssociatedFWI(
                                    question_id = it.getString("question_id"),
                                    question_schema_id = it.getString("question_schema_id"),
                                    choice_id = root.get("id").asString,
                                    choice_schema_id = it.getString("choice_schema_id")
                                ).toString()
                            )
                        }
                        if (type != "UNKNOWN") {
                            if (type == "ROOT") {
                                DebugLogger.logWithSentinel("Kinesys", LogInteraction(action = InteractionObject(target)).toString())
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
                // The properties are parsed from the template's own props, before placeholder
                // resolution; the child widgets come from the resolved root. widgetRenderer must
                // already exist from renderUi, otherwise the container is added with no children.
                applyContainerProps(context, root,template, componentProps, parent, experienceId, nudgeAcivityStarted, properties = gson.fromJson(template.getAsJsonObject("props"),ContainerProperties::class.java),id= component.id, clickIndex = clickIndex)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Container Ui ")))
        }
    }

    /**
     * Builds an overlay. State and placeholders are resolved as for a container.
     * applyOverlayContainerProps then makes a detached view holding the root's widgets, and
     * OverlayManager shows it. Nothing is added to a parent here. Any exception, including a null
     * result from showOverlay, is logged with the "Overlay Ui " prefix.
     */
    fun buildOverlayComponent(
        template: JsonObject,
        message: JSONArray?,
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
            val targetRoot = getTaskId(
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
            enqueueTask(component.id)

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
                            onSuccess()
                            DebugLogger.logWithSentinel(
                                "Kinesys",
                                AssociatedFWI(
                                    question_id = it.getString("question_id"),
                                    question_schema_id = it.getString("question_schema_id"),
                                    choice_id = root.get("id").asString,
                                    choice_schema_id = it.getString("choice_schema_id")
                                ).toString()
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
                // The !! turns a null result from showOverlay into an exception, which the catch
                // below logs.
                OverlayManager.showOverlay(context = context, config = applyConfig)!!
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Overlay Ui ")))
        }
    }

    /**
     * Performs the action for a click. DEEP_LINK and EXTERNAL_URL start activities, NEXT_NUDGE
     * hands off to the transition manager and CLOSE marks the page dismissed. SUBMIT_FORM writes
     * the form value into state and redraws with the next template. EVENT, CLAIM, CB, NOTHING,
     * STREAK_REPAIR and UNKNOWN do nothing. A name with no branch, such as ROOT, passes through
     * the when without effect.
     */
    fun executeAction(
        action: String,
        target: String,
        context: Context,
        root: JsonObject,
        component: KinesysComponent,
        fwi: JSONObject?,
        experienceId: String,
        delay: Int?,
        startIndex: Int?,
        message: JSONArray?,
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
                // Passes the template, data and local vars to the transition manager that was
                // created with this builder. The index override is the caller's startIndex.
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
                DebugLogger.logWithSentinel("Kinesys", LogInteraction(action = InteractionObject(target)).toString())
                // The resolved target is parsed as a URI and opened with ACTION_VIEW.
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
                val intent = Intent(Intent.ACTION_VIEW, TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1().toUri()).apply{
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }

            "EXTERNAL_URL" -> {
                // The target is resolved again for each use below; the same inputs give the same
                // string.
                DebugLogger.logWithSentinel("Kinesys", LogInteraction(action = InteractionObject(TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1())).toString())
                val resolvedUrl = TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1()
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(resolvedUrl)
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                // Any URL containing ".pdf" anywhere, path or query, takes the viewer route
                // instead of the default handler. Example: a link ending in "report.pdf?v=2"
                // matches.
                if (resolvedUrl.contains(".pdf")) {
                    val resolvedUrlPdf = TemplateResolver.resolveTemplateText(experienceId, target, startIndex, message, dynamicOptions, metadata).component1()
                    // The PDF address is URL-encoded as UTF-8 so it can sit inside the viewer
                    // link's url query parameter.
                    val pdfUrl = URLEncoder.encode(resolvedUrlPdf, "UTF-8")
                    val googleDocsUrl = "https://docs.google.com/gview?url=$pdfUrl&embedded=true"
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, googleDocsUrl.toUri()).apply {
                            // setPackage limits the viewer intent to that one browser package.
                            setPackage("com.android.chrome")
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        }
                    )
                } else {
                    // For other URLs, nothing happens when no installed activity can handle the
                    // intent.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    }
                }
            }

            "CLAIM" -> {
            }

            "CLOSE" -> {
                // CLOSE records dismiss and click as true and action 1 as false in userEvent. It
                // then asks OverlaySingletonView to drop its children.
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
                // compProps must be non-null and must hold an "action" object. Otherwise an
                // exception is raised, caught below, and nothing is submitted.
                val action = compProps!!.getJSONObject("action")?:throw Error("target not found")
                val actionType = action.getString("actionType")
                // The next template's key is "pr_" followed by the function name. Without a
                // function the key is just "pr_".
                val target = "pr_"+(function?:"")

                // The state key is what StateEditor evaluates from the function name, using the
                // row, data and local vars. With no function the let yields null, and toString
                // turns that into the key "null".
                val resolvedKey = function?.let { StateEditor.processAndEvaluate(
                    it,
                    startIndex,
                    message,
                    dynamicOptions,
                    metadata,
                    index = indexMap) }.toString()
                // The submitted value is the "value" prop, resolved against the row, data and
                // local vars.
                val valuePro =  compProps?.getString("value")?.let { TemplateResolver.resolveTemplateText(experienceId, it, startIndex, message, dynamicOptions, metadata, indexMap).component1() }
                val onClickTag  =  compProps?.getString("onClickTag")
                // A non-empty onClickTag also stores the value under that tag in indexMap, the
                // local-vars map that subscribeNudgeEvents later broadcasts. Example: tag "color"
                // with value "blue" adds color=blue.
                if (onClickTag != null && onClickTag.isNotEmpty()) {
                    indexMap += onClickTag to valuePro!!
                }
                    // Only action types starting with "UPDATE" change state. Any other type skips
                    // straight to the template lookup and redraw.
                    if(actionType.startsWith("UPDATE")) {
                        when (actionType) {
                            "UPDATE" -> {
                                val value = valuePro
                                // svType classifies the resolved string. Strings and numbers are
                                // set as scalars, an array replaces the whole stored array, and a
                                // boolean goes through setFromString. Other kinds change nothing.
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
                                // UPDATE_ARRAY_ADD adds each element of an array value one at a
                                // time, so a two-element value makes two ADD calls. A scalar value
                                // replaces the key instead of being added.
                                val value = valuePro
                                when (value.svType()) {
                                    SVType.STRING, SVType.NUM -> {
                                        StateEditor.setValue(resolvedKey, value, indexMap)
                                    }

                                    SVType.JSONARRAY -> {
                                        val jsonArray = value.asSVJsonArray()
                                        for (result in jsonArray) {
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
                                // UPDATE_ARRAY_REMOVE mirrors the add branch: each array element
                                // is removed in turn. A scalar value is set, not removed.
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
                   // Looks up the next template by its "pr_" key in ComponentInflater's table,
                   // which a top-level renderUi filled from compiledJson.
                   val jsonElement = ComponentInflater.getTemplateFromKey(target)
                   // A template with "transition" is kept in transitionJson. When it also names a
                   // "priority_template", the stored template is the one under "priority_" plus
                   // that name; for example, "gold" gives "priority_gold".
                   if (jsonElement.has("transition")) {
                       if(jsonElement.has("priority_template")) {
                           val forPriority = "priority_"+jsonElement.getString("priority_template")
                           transitionJson = ComponentInflater.getTemplateFromKey(forPriority)
                       }else{
                           transitionJson = jsonElement
                       }
                   }
                   val resolvedKeyStrings = mutableMapOf<String, Pair<List<String>, Boolean>>()
                   // The listeners, the broadcast and the redraw happen only when the component
                   // has props. Without props, state may already have changed but nothing is
                   // redrawn.
                   component.props?.let {
                       CoroutineScope(Dispatchers.Main).launch {
                           // In this order: a breadcrumb for the submit, the {{L.key}} names the
                           // props read, and a broadcast of the updated local vars on "nudge::"
                           // plus the experience id.
                           registerSentinelListener(context,component,it,false,index = indexMap)
                           registerSentinelListenerKinesys(context,component,it,false,resolvedKeyStrings)
                           subscribeNudgeEvents("nudge::$experienceId",indexMap = indexMap)
                           builder.usingKeyInteraction= false
                           // Posting to mainHandler runs the check after messages already queued
                           // there. removePending and destroyKinesysNudge cancel everything queued
                           // on mainHandler, including this redraw if it has not run yet.
                           mainHandler.post {
                               // The current nudge is torn down and the next template rendered
                               // once no component is still pending. While one is, the state
                               // updates above stay applied but nothing is redrawn.
                               if (componentList.isEmpty()) {
                                   // destroyKinesysNudge cancels the handler's messages, empties
                                   // the pending list and removes every view from container before
                                   // the next template is drawn.
                                   destroyKinesysNudge(experienceId!!)
                                   CoroutineScope(Dispatchers.Main).launch {
                                       SentinelUiBuilder.nudgeStarted = false
                                       // renderTemplate sets nudgeStarted to its isRoot argument,
                                       // true here, right after the line above cleared it.
                                       renderTemplate(jsonElement, component.id, experienceId, true)
                                   }
                               }
                           }
                       }

                   }

                }catch (e: IllegalArgumentException) {
                    // All three catches log the same way with the "SUBTASK-PROPS: " prefix.
                    // Changes made before the failure stay in place, such as the onClickTag entry
                    // or a state update.
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("""SUBTASK-PROPS: """.trimIndent())))
                } catch (e: JSONException) {
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("""SUBTASK-PROPS: """.trimIndent())))
                } catch (e: Exception) {
                    DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("""SUBTASK-PROPS: """.trimIndent())))
                }
            }
        }
    }

    /**
     * Builds a text input. The state variant and placeholders are resolved and the JSON becomes a
     * TextComponent. The listener always calls handleTextClick, which reports the click and calls
     * executeFunction only when onClicks exists. ComponentPropsApplier.apply runs first, then
     * TextUpdate draws on the main dispatcher. Errors go to errorLog with the "Text Ui " prefix.
     */
    fun showText(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String,
        idPrefix: String,
        idSuffix: String,
        key: String,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: AnyClick,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            // getTaskId returns the state to draw and an optional fixed row. When there is no
            // fixed row, the row falls back to subtaskIndex.
            val (subtaskIndexPr, resolvedOuterIndex) = getTaskId(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

            // State 1 keeps the template; any other state takes its "pr_N" child before the
            // placeholder pass.
            var resolvedJson = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex",)

            // Fills placeholders from the rows, styles, state and local vars at the effective row
            // index.
            resolvedJson = TemplateResolver.resolve(templateValue, resolvedJson, effectiveOuterIndex, subtasks, styles, state, vars)



            val gson = GsonBuilder().registerTypeAdapter(
                TextProperties::class.java, TextPropertiesDeserializer()
            ).create()

            val textUiComponent = gson.fromJson(resolvedJson, TextComponent::class.java)

            // The id joins componentList. As long as any id is there, removePending does not call
            // onComplete.
            enqueueTask(textUiComponent.id)

            val processedJsonObject = JSONObject(resolvedJson.toString())
            val propsObject = getJsonObject("props", processedJsonObject)

            val onClicksObject = propsObject?.let { getJsonObject("onClicks", it) }

            val varsJsonObject = onClicksObject?.let { getJsonObject("vars", it) }

            var ctaFunction = onClicksObject?.let { getString("function", it) }

            val fwiJsonObject = onClicksObject?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews",fwiJsonObject.toString())
            val ctaType = onClicksObject?.let { getInt("type", it) }
            val type = when (ctaType) {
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

                else -> {
                    "UNKNOWN"
                }
            }
            var ctaTarget =  onClicksObject?.let { getString("target", it) } ?: ""

            // Only the resolved text is kept; the second element of the pair is not read.
            val (resolvedTarget, idtarget) =  TemplateResolver.resolve(
                templateValue = templateValue,
                rawObject = ctaTarget,
                outerIndex = effectiveOuterIndex,
                subtasks = subtasks,
                dataStoreVars = styles,
                pageContext = state,
                localVars = vars
            )


            ctaTarget = resolvedTarget

            // The listener is attached even without onClicks. The click is still tracked and
            // reported, but handleTextClick skips executeFunction when onClicksObject is null.
            // handleTextClick takes templateValue as the campaign id, idPrefix as its name,
            // idSuffix as the display id and key as the display name.
            val ctaclickListener = View.OnClickListener {
                handleTextClick(
                    type,
                    ctaTarget,
                    fwiJsonObject,
                    templateValue,
                    effectiveOuterIndex,
                    subtasks,
                    styles,
                    state,
                    vars,
                    this,
                    ctaFunction,
                    varsJsonObject,
                    resolvedJson,
                    idPrefix,
                    idSuffix,
                    key,
                    onClicksObject,
                    executeFunction,
                    textUiComponent,
                    filteredDisplayCount,
                    it
                )
            }

            // apply runs before the coroutine starts, so TextUpdate receives the adjusted props.
            ComponentPropsApplier.apply(textUiComponent.props,mContext, isTriggerForeground)



            CoroutineScope(Dispatchers.Main).launch {
                TextUpdate(
                    mContext,
                    textUiComponent,
                    flexBoxView,
                    this@KinesysUiBuilder,
                    onClicksObject,
                    ctaclickListener
                )
            }
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Text Ui ")
                ), e
            )
        }
    }

    /**
     * Builds a progress bar from a container template. The variant and placeholders are resolved
     * and the JSON becomes a ContainerComponent. A listener always calls handleContainerClick,
     * with varsObject as the events to handle and fwi as the interaction to track.
     * ProgressBarUpdate draws the bar on the main dispatcher. Errors go to errorLog with the
     * "Progress Bar " prefix.
     */
    fun showProgressBar(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String,
        idPrefix: String,
        idSuffix: String,
        key: String,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: AnyClick,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            val (subtaskIndexPr, resolvedOuterIndex) = getTaskId(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

             DebugLogger.debugLog("Progressbar","Progressbar added")
            var resolvedJson = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex")

            resolvedJson = TemplateResolver.resolve(templateValue, resolvedJson, effectiveOuterIndex, subtasks, styles, state, vars)




            val gson = GsonBuilder().registerTypeAdapter(
                ContainerProperties::class.java, ContainerPropertiesDeserializer()
            ).create()


            // The bar is read as a ContainerComponent, whose ContainerProperties hold fields such
            // as barColor, maxCount and curCount.
            val pb = gson.fromJson(resolvedJson, ContainerComponent::class.java)

            enqueueTask(pb.id)
            val processedJsonObject = JSONObject(resolvedJson.toString())
            val propsObject = getJsonObject("props", processedJsonObject)

            val onClicksObject = propsObject?.let { getJsonObject("onClicks", it) }

            val varsObject = onClicksObject?.let { getJsonObject("vars", it) }

            var functionName = onClicksObject?.let { getString("function", it) }

            val fwiJsonObject = onClicksObject?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews",fwiJsonObject.toString())

            val ctaType = onClicksObject?.let { getInt("type", it) }

            val type = when (ctaType) {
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
                else -> {
                    "UNKNOWN"
                }
            }
            var ctaTarget =  onClicksObject?.let { getString("target", it) } ?: ""

            val (resolvedTarget, idtarget) = TemplateResolver.resolve(
                templateValue = templateValue,
                rawObject = ctaTarget,
                outerIndex = effectiveOuterIndex,
                subtasks = subtasks,
                dataStoreVars = styles,
                pageContext = state,
                localVars = vars
            )

            ctaTarget = resolvedTarget

            // Built unconditionally. handleContainerClick still tracks the click, but forwards it
            // to executeFunction only when onClicksObject is non-null. By position, idSuffix
            // becomes the display id, idPrefix the campaign name and key the display name.
            val ctaclickListener = View.OnClickListener {
                handleContainerClick(
                    type,
                    ctaTarget,
                    varsObject,
                    templateValue,
                    effectiveOuterIndex,
                    subtasks,
                    styles,
                    state,
                    vars,
                    functionName,
                    resolvedJson,
                    this,
                    idSuffix,
                    fwiJsonObject,
                    idPrefix,
                    key,
                    onClicksObject,
                    executeFunction,
                    pb,
                    filteredDisplayCount,
                    it
                )

            }

            ComponentPropsApplier.apply(pb.props,mContext, isTriggerForeground)

            CoroutineScope(Dispatchers.Main).launch {
                ProgressBarUpdate(
                    mContext,
                    pb,
                    this@KinesysUiBuilder,
                    flexBoxView,
                    templateValue,
                    effectiveOuterIndex,
                    subtasks,
                    styles,
                    state,
                    ctaclickListener
                )
            }

        } catch (e: Exception) {
            DebugLogger.errorLog(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Progress Bar ")
                ), e
            )
        }
    }

    /**
     * Builds a share button. The asset and shareText are resolved separately and the JSON becomes
     * an ImageComponent. The listener calls handleShareClick, which tracks the click and opens the
     * system share sheet with the text. ShareUpdate draws the button on the main dispatcher.
     * Errors go to errorLog with the "Share Ui " prefix.
     */
    fun showShare(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String,
        idPrefix: String,
        idSuffix: String,
        key: String,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: AnyClick,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            val (subtaskIndexPr, resolvedOuterIndex) = getTaskId(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

            var resolvedJson = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex")

            DebugLogger.debugLog(
                "SHB SHARE JSON",
                resolvedJson.toString()
            )

            resolvedJson = TemplateResolver.resolve(templateValue, resolvedJson, effectiveOuterIndex, subtasks, styles, state, vars)

            var assetUrl: String?
            var ctaIdup: String?

            val gson = GsonBuilder().registerTypeAdapter(
                ImageProperties::class.java, ImagePropertiesDeserializer()
            ).create()

            // Resolved without the local vars, unlike the target below. Without props or an asset,
            // both parts are "".
            val resolvedAsset = if (resolvedJson.getAsJsonObject("props")!=null && resolvedJson.getAsJsonObject("props")?.get("asset")!=null){
                val asset = resolvedJson.getAsJsonObject("props").get("asset").asString
                val (ctaupT, ctaIdupT) = TemplateResolver.resolve(templateValue, asset, effectiveOuterIndex, subtasks, styles, state)
                Pair(ctaupT, ctaIdupT)
            } else {Pair("", "")}
            assetUrl = resolvedAsset.first
            ctaIdup = resolvedAsset.second

            val shareComponent = gson.fromJson(resolvedJson, ImageComponent::class.java)

            enqueueTask(shareComponent.id)

            // The null check reads the unresolved jsonObject, not resolvedJson, so only an
            // authored JSON null triggers it.
            if (jsonObject.getAsJsonObject("props").get("asset")?.isJsonNull == true) {
                shareComponent.props.asset = ""
            } // set empty string if asset is JSON null in the source object

            // shareText is resolved the same way as the asset, and is "" when absent. It
            // overwrites whatever Gson read into the component.
            val (shareTextUp, shareTextidUp) =
                if (resolvedJson.getAsJsonObject("props") != null && resolvedJson.getAsJsonObject("props")?.get(
                        "shareText"
                    ) != null
                ) {
                    val shareText =
                        resolvedJson.getAsJsonObject("props").get("shareText").asString
                    val result = TemplateResolver.resolve(
                        templateValue,
                        shareText,
                        effectiveOuterIndex,
                        subtasks,
                        styles,
                        state
                    )
                    Pair(result.first, result.second)
                } else {
                    Pair("", "")
                }

            shareComponent.props.shareText = shareTextUp
            val processedJsonObject = JSONObject(resolvedJson.toString())
            val propsObject = getJsonObject("props", processedJsonObject)

            val onClicksObject = propsObject?.let { getJsonObject("onClicks", it) }

            val varsObject = onClicksObject?.let { getJsonObject("vars", it) }

            var functionName = onClicksObject?.let { getString("function", it) }

            val fwiJsonObject = onClicksObject?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews",fwiJsonObject.toString())
            val ctaType = onClicksObject?.let { getInt("type", it) }
            val type = when (ctaType) {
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
                else -> {
                    "UNKNOWN"
                }
            }
            var ctaTarget =  onClicksObject?.let { getString("target", it) } ?: ""

            val (resolvedTarget, idtarget) = TemplateResolver.resolve(
                templateValue = templateValue,
                rawObject = ctaTarget,
                outerIndex = effectiveOuterIndex,
                subtasks = subtasks,
                dataStoreVars = styles,
                pageContext = state,
                localVars = vars
            )
            ctaTarget = resolvedTarget

            DebugLogger.debugLog("Share" , "Share added" )

            // handleShareClick receives styles and state as its two data maps and vars as custom
            // parameters. functionName is the custom target, varsObject the task clicks, and
            // onClicksObject the signal to call executeFunction.
            val ctaclickListener = View.OnClickListener {
                handleShareClick(
                    type,
                    ctaTarget,
                    resolvedJson,
                    fwiJsonObject,
                    templateValue,
                    effectiveOuterIndex,
                    subtasks,
                    styles,
                    state,
                    vars,
                    this,
                    functionName,
                    varsObject,
                    idPrefix,
                    idSuffix,
                    key,
                    onClicksObject,
                    executeFunction,
                    shareComponent,
                    filteredDisplayCount,
                    mContext,
                    it
                )
            }
            // When props or asset were absent, assetUrl is "" and the asset ends up empty.
            if (assetUrl != null) {
                shareComponent.props.asset = assetUrl
            }

            ComponentPropsApplier.apply(shareComponent.props,mContext, isTriggerForeground)

            CoroutineScope(Dispatchers.Main).launch{
                ShareUpdate(
                    context = mContext,
                    kinesysComponent = shareComponent,
                    flexBoxView = flexBoxView,
                    onClick = ctaclickListener,
                    kinesysUiBuilder = this@KinesysUiBuilder
                )
            }


        } catch (e: Exception) {
            DebugLogger.errorLog(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Share Ui ")
                ), e
            )
        }
    }


    /**
     * Builds a swipe widget. getTaskId gets subTaskSize as the state index and isLastFrame as the
     * streak flag, so isLastFrame true always gives state subTaskSize. The JSON becomes a
     * TextComponent, and a listener calls handleSwipeClick, which always invokes handleNextNudge,
     * even without onClicks. SwipeUiView draws it on the main dispatcher.
     */
    fun bindSwipeUi(
        component: JsonObject,

        componentJson: JSONArray?,
        subTask : JSONObject?,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject?,
        container2D: JSONObject?,

        cache: HashMap<String, String>,
        context: Context,
        componentsContainer: ViewGroup,

        handleNextNudge: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        screenDensity: Boolean,
        jFrameIndex: Int

    ) {
        // Declared outside the try, so every branch of the when below must assign it; each does,
        // including else.
        var actionType : String
        try {
            val (processedComponent, resolvedIndex) = getTaskId(
                componentJson, subTask, subIndex,contentFrameIndex, component, subTaskSize, isLastFrame
            )
            // The row index is the dataSource's fixed row, else subIndex.
            val idx = resolvedIndex ?: subIndex


            // State 1 keeps the component; any other state reads its "pr_N" child.
            val componentDeep = if (processedComponent != 1)
                TemplateResolver.resolve(component,"pr_$processedComponent")
                else component
             // Placeholders are filled from the nudge id, the rows, the two model objects and
             // cache.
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



            val swipe = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create().fromJson(updatedComponent, TextComponent::class.java)

            enqueueTask(swipe.id)

            var temp = getJsonObject("props",   JSONObject(updatedComponent.toString()))
            var ctaClick = temp?.let { it1 -> getJsonObject("onClicks", it1) }
            var innerVars = ctaClick?.let { it1 -> getJsonObject("vars", it1) }
            var localFunc = ctaClick?.let { it1 -> getString("function", it1) }
            var innerFwi = ctaClick?.let { it1 -> getJsonObject("fwi", it1) }
            DebugLogger.debugLog("InteractionViews", "${innerFwi}")
            val ctaType = ctaClick?.let { it1 -> getInt("type", it1) }
            // The branches are in a different order from the other builders but map the same
            // numbers to the same names; for example, 8 is "CB" and 9 is "NOTHING".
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

            // A missing target becomes "" before resolution. Only the resolved text is kept.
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

            // handleSwipeClick gets nudgeId as the campaign id, hashedNudgeId as the display id,
            // componentId as the campaign name and hashedComponentId as the display name. innerFwi
            // is tracked as the interaction, innerVars handled as events, and jFrameIndex passed
            // to handleNextNudge.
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
            // applyProps runs before SwipeUiView, so the view receives the adjusted props; the
            // logs on either side show them before and after.
            ComponentPropsApplier.applyProps(swipe.props, context, screenDensity)
            DebugLogger.debugLog("AfterScaling", swipe.props.toString())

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
     * Builds a text widget the same way as bindSwipeUi, with the same getTaskId argument order, so
     * isLastFrame true forces state subTaskSize. The listener calls handleTextTap, which calls
     * handleNextNudge only when onClicks exists. TextUiView draws it on the main dispatcher, and
     * errors are logged with the "Text Ui " prefix.
     */
    fun bindTextUi(
        component: JsonObject,
        componentJson: JSONArray?,
        subTask : JSONObject?,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject?,
        container2D: JSONObject?,

        cache: HashMap<String, String>,
        context: Context,
        componentsContainer: ViewGroup,

        handleNextNudge: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        screenDensity: Boolean,
        jFrameIndex: Int
    ) {
        try {
            val (processedComponent, resolvedIndex) = getTaskId(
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

            // handleTextTap tracks innerFwi as the interaction and handles innerVars as events.
            // ctaClick, passed as the payload, decides whether handleNextNudge is called with
            // jFrameIndex.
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
     * Builds one grid item. The item becomes a ContainerComponent, and a tap handler exists only
     * when the item has onClicks. ListItemUiView draws it on the main dispatcher, with every
     * callback and data object passed through. The enqueueTask parameter is one of those
     * callbacks.
     */
    fun bindListItemUi(
        component: JsonObject,
        componentJson: JSONArray?,
        subTask : JSONObject?,
        subIndex: Int?,
        contentFrameIndex: Int?,
        isLastFrame: Boolean,
        subTaskSize: Int = 1,
        nudgeId: String,

        componentId: String,
        hashedNudgeId: String,
        hashedComponentId: String,

        experienceModelNew: JSONObject?,
        container2D: JSONObject?,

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
        onRendered: (() -> Unit)?,

        attachInnerCallbacks: Int?,
        screenDensity: Boolean,
        baseSequence: Int,

        isTouched: Boolean,
        parentElement: JSONObject?,
        parentProps: JSONObject?,
        parentSubIndex : Int?,
    ) {
        var actionType : String

        try {
            DebugLogger.debugLog("GridItem", "ListItem added1 $subIndex")
            // As in bindSwipeUi, isLastFrame true makes getTaskId use subTaskSize as the state.
            val (processedComponent, resolvedIndex) = getTaskId(
                componentJson, subTask, subIndex,contentFrameIndex, component, subTaskSize, isLastFrame
            )
            val idx = resolvedIndex ?: subIndex


            val componentDeep = if (processedComponent != 1)
                TemplateResolver.resolve(component,"pr_$processedComponent")
            else component

            val updatedComponent = TemplateResolver.resolve(nudgeId, componentDeep, idx, componentJson, experienceModelNew, container2D, cache)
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

            // handleContainerClick gets innerVars as events and innerFwi as the interaction.
            // baseSequence is the index passed to handleNextNudge, and ctaClick is the payload
            // that gates that call.
            val journeyActionDataInnerCallback = View.OnClickListener { view ->
                handleContainerClick(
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
            // Without onClicks the item gets no tap handler at all.
            val tapHandler: View.OnClickListener? = if (ctaClick != null) journeyActionDataInnerCallback else null
            val applicationContext: Context = context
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






    /**
     * Marks one component as drawn. If this empties the list while a flush is scheduled, it
     * cancels every message on mainHandler, runs onComplete once and clears isAnimating. Example:
     * enqueue "a" and "b", then removePending("a") leaves [b], and removePending("b") empties it
     * and fires onComplete. If the flush already ran, nothing more happens. ArrayList.remove drops
     * one occurrence, so an id enqueued twice needs two removals.
     */
    fun removePending(id: String) {
        synchronized(componentList) {
        componentList.remove(id)
        if (componentList.isEmpty()) {
            if (isAnimating) {
                mainHandler.removeCallbacksAndMessages(null)
                onComplete?.invoke()
                isAnimating = false
            }
        }
        }
    }




    /**
     * Returns a one-second slide that starts one container size away and ends in place; fillAfter
     * keeps the end position. 4 comes from the left, 3 from the right, 2 from the top and 1 from
     * the bottom; any other value stays put. Example: 3 with a 1080-pixel-wide container starts at
     * x 1080. A container not yet laid out has size 0, so the slide does not move.
     */
    fun createSlideAnimation(from: Any?, container: ViewGroup): TranslateAnimation {
        return when (from) {
            4 -> TranslateAnimation(-container.width.toFloat(), 0f, 0f, 0f) // from left
            3 -> TranslateAnimation(container.width.toFloat(), 0f, 0f, 0f)  // from right
            2 -> TranslateAnimation(0f, 0f, -container.height.toFloat(), 0f) // from top
            1 -> TranslateAnimation(0f, 0f, container.height.toFloat(), 0f)  // from bottom
            else -> TranslateAnimation(0f, 0f, 0f, 0f) // no animation
        }.apply {
            duration = 1000
            fillAfter = true
        }
    }

    /**
     * Builds a scroll container. The state variant and placeholders are resolved and the JSON
     * becomes a ContainerComponent. A click handler exists only when onClicks is present.
     * renderScrollUi draws the container and its widgets on the main dispatcher.
     */
    fun renderScroll(
        componentJson: JsonObject,
        interactionArray: JSONArray?,
        itemObject: JSONObject?,
        currentItemIndex: Int?,
        currentArrayIndex: Int?,
        isInnerData: Boolean,
        nestedDepth: Int,
        nudgeId: String,
        transactionId: String,
        streamKey: String,
        platformId: String,
        context: JSONObject?,
        variables: JSONObject?,
        contextData: HashMap<String, String>,
        activity: Context,
        parentLayout: ViewGroup,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onToggleButton: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onVisibility: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onUpdateClaim: AnyClick,
        onUpdateVars: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFunction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onStreakRepair: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: (() -> Unit)?,
        arrayIndex: Int?,
        isNudgeAnimation: Boolean,
        parentIndex : Int,
        idFound : Boolean,
        interactionView : JSONObject?,
        interactionState : JSONObject?,
        trueIndex : Int?



    ) {
        try {
            val jsonObj = componentJson


            // getTaskId gets nestedDepth as its state index and isInnerData as the streak flag, so
            // isInnerData true forces state nestedDepth.
            val (currentObjectIndexValue, result) = getTaskId(
                interactionArray,
                itemObject,
                currentItemIndex,
                currentArrayIndex,
                componentJson,
                nestedDepth,
                isInnerData
            )

            // The dataSource's fixed row, else currentItemIndex.
            val index = if (result==null) currentItemIndex else result

            var jsonObject = if (currentObjectIndexValue != 1) {
                val custom = "pr_${currentObjectIndexValue}"
                TemplateResolver.resolve(jsonObj, custom)
            } else jsonObj

            jsonObject = TemplateResolver.resolve(
                nudgeId,
                jsonObject,
                index,
                interactionArray,
                context,
                variables,
                contextData
            )
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                ).create()

            val containerComponent =
                gson.fromJson(jsonObject, ContainerComponent::class.java)
            enqueueTask(containerComponent.id)

                val propsJson = getJsonObject("props", JSONObject(jsonObject.toString()))
                val onClicks = propsJson?.let { getJsonObject("onClicks", it) }
                val vars = onClicks?.let { getJsonObject("vars", it) }
                val function = onClicks?.let { getString("function", it) }
                val fwi = onClicks?.let { getJsonObject("fwi", it) }
                DebugLogger.debugLog("InteractionViews", fwi.toString())
                val type = when (onClicks?.let { getInt("type", it) }) {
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
                val target = onClicks?.let { getString("target", it) } ?: ""
                val (newTarget, _) = TemplateResolver.resolve(
                    nudgeId, target, index, interactionArray, context, variables, contextData
                )

                // No listener when the component defines no onClicks
                val handlerClick: View.OnClickListener? = onClicks?.let {
                    // Inside this listener, this is the builder and it is onClicks, passed as the
                    // payload that lets handleContainerClick call onUpdateClaim. streamKey becomes
                    // the display id, transactionId the campaign name, platformId the display name
                    // and parentIndex the callback's index.
                    View.OnClickListener { view ->

                        handleContainerClick(
                            type,
                            newTarget,
                            vars,
                            nudgeId,
                            index,
                            interactionArray,
                            context,
                            variables,
                            contextData, function, jsonObject, this, streamKey, fwi, transactionId, platformId, it, onUpdateClaim, containerComponent, parentIndex, view
                        )

                    }
                }


                DebugLogger.debugLog("Scroll","Scroll added")


                ComponentPropsApplier.apply(
                    containerComponent.props,
                    activity,
                    isNudgeAnimation)



                CoroutineScope(Dispatchers.Main).launch {
                    // renderScrollUi takes nestedDepth as stateIndex, trueIndex as size and
                    // arrayIndex as the current task. interactionView and interactionState become
                    // the task data and status, context its vars, idFound the enabled flag and
                    // isInnerData the streak flag.
                    renderScrollUi(
                        nestedDepth,
                        activity,
                        parentLayout,
                        this@KinesysUiBuilder,
                        containerComponent,
                        trueIndex,
                        arrayIndex,
                        contextData,
                        onComplete,
                        onClick,
                        onToggleButton,
                        onVisibility,
                        onUpdateClaim,
                        onUpdateVars,
                        onFunction,
                        onStreakRepair,
                        handlerClick,
                        index,
                        interactionView,
                        interactionState,
                        variables,
                        context,
                        idFound,
                        isNudgeAnimation,
                        isInnerData,
                    )
                }

        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e,
                TextBuilders.startBuilder("ScrollContainer Ui ")
            ))

        }
    }



    /**
     * Builds a select. After state and placeholder resolution, a props.dataSource other than
     * "static" rebuilds props.items, using the first item as a template for every entry. The JSON
     * then becomes a ContainerComponent with a SelectClickHandler, and renderSelectUi draws it on
     * the main dispatcher.
     */
    fun renderSelect(
        componentData: JsonObject,
        interactionArray: JSONArray?,
        itemObject: JSONObject?,
        currentItemIndex: Int?,
        currentArrayIndex: Int?,
        isInnerData: Boolean,
        nestedDepth: Int,
        nudgeId: String,
        transactionId: String,
        streamKey: String,
        platformId: String,
        context: JSONObject?,
        variables: JSONObject?,
        contextData: HashMap<String, String>,
        activity: Context,
        parentContainer: ViewGroup,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onToggleButton: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onVisibility: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onUpdateClaim: AnyClick,
        onUpdateVars: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFunction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onStreakRepair: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: (() -> Unit)?,
        arrayIndex: Int?,
        isNudgeAnimation: Boolean,
        isPropTriggered : Int,
        idFound : Boolean,
        interactionView : JSONObject?,
        interactionState : JSONObject?,
        trueIndex : Int?


    ) {
        try {
            val startTime = System.currentTimeMillis()

            val jsonObj = componentData


            val (currentObjectIndexValue, result) = getTaskId(
                interactionArray,
                itemObject,
                currentItemIndex,
                currentArrayIndex,
                componentData,
                nestedDepth,
                isInnerData
            )

            val index = if (result==null) currentItemIndex else result

            val jsonObject = if (currentObjectIndexValue != 1) {
                    val custom = "pr_${currentObjectIndexValue}"
                    TemplateResolver.resolve(jsonObj, custom)
                } else jsonObj

            var jsonObject1 = TemplateResolver.resolve(
                nudgeId,
                jsonObject,
                index,
                interactionArray,
                context,
                variables,
                contextData
            )

            DebugLogger.debugLog("Select","Select added JSON " + jsonObject1)

            val itemObj = jsonObject1.getAsJsonObject("props")?.getAsJsonArray("items")?.get(
                0
            )
            // When the first item is absent or not an object, items are left as authored and
            // nothing is rebuilt.
            if (itemObj == null || !(itemObj.isJsonObject)) {
            } else {

                // Grab the dataSource node
                val dataSourceElement = jsonObject1.getAsJsonObject("props")?.get("dataSource")
                val dataSource = dataSourceElement?.asString

                // A missing dataSource also leaves items unchanged, as does "static".
                if (dataSource != null) {
                // Check if it's the exact string "tasks"
                if ("tasks" == dataSource) {
                    // "tasks" makes one item per task row. Example: three rows give three items,
                    // whose label and value templates are resolved at row indexes 0, 1 and 2. With
                    // no rows, items becomes an empty array.
                    val itemsArray = JsonArray()
                    if (interactionArray != null && interactionArray.length() > 0) {

                        // Only the first item's label and value strings serve as templates; the
                        // other authored items are replaced.
                        val firstItemObj = itemObj.getAsJsonObject()  // Get first item as JsonObject
                        val label = firstItemObj.get("label")?.asString
                        val value = firstItemObj.get("value")?.asString

                        DebugLogger.debugLog("FirstItem","Label: $label, Value: $value")
                        // We loop once for each entry of the interaction array
                        for (i in 0 until interactionArray.length()) {

                            // Resolve and store the label (it will be the same template for all items)
                            val (resolvedLabel, _) = TemplateResolver.resolve(
                                nudgeId,
                                label ?: "",
                                i,
                                interactionArray,
                                context,
                                variables, contextData
                            )

                            // Resolve and store the value
                            val (resolvedValue, _) = TemplateResolver.resolve(
                                nudgeId,
                                value ?: "",
                                i,
                                interactionArray,
                                context,
                                variables, contextData
                            )

                            // Create the new JSON object for the list item
                            val newItem = JsonObject()
                            newItem.addProperty("label", resolvedLabel)
                            newItem.addProperty("value", resolvedValue)

                            // Add the new item to the array
                            itemsArray.add(newItem)
                        }
                    }

                    // Put the rebuilt items array into props
                    jsonObject1.getAsJsonObject("props")
                        ?.add("items", itemsArray)

                } else if ("static" != dataSource) {
                    // Any other dataSource is resolved against contextData and must yield a
                    // JSONArray. Any other result, or an empty array, leaves items as an empty
                    // array.
                    DebugLogger.debugLog("Select","API Data Source")
                    val itemsArray = JsonArray()
                    val (resolvedData, type) = TemplateResolver.resolve(nudgeId, dataSource, contextData)
                    val dataSourceArray = resolvedData as? JSONArray
                    if (dataSourceArray != null && dataSourceArray.length() > 0) {
                        DebugLogger.debugLog("Select","API Data Source $dataSourceArray")
                        val firstItemObj = itemObj.getAsJsonObject()
                        val label = firstItemObj.get("label")?.asString
                        val value = firstItemObj.get("value")?.asString

                        DebugLogger.debugLog("FirstItem","Label: $label, Value: $value")
                        // We loop once for each entry of the data source
                        for (i in 0 until dataSourceArray.length()) {

                            // Resolve and store the label (it will be the same template for all items)
                            val (resolvedLabel, _) = TemplateResolver.resolve(
                                nudgeId,
                                label ?: "",
                                i,
                                dataSourceArray,
                                context,
                                variables, contextData
                            )

                            // Resolve and store the value
                            val (resolvedValue, _) = TemplateResolver.resolve(
                                nudgeId,
                                value ?: "",
                                i,
                                dataSourceArray,
                                context,
                                variables, contextData
                            )

                            // Create the new JSON object for the list item
                            val newItem = JsonObject()
                            newItem.addProperty("label", resolvedLabel)
                            newItem.addProperty("value", resolvedValue)

                            // Add the new item to the array
                            itemsArray.add(newItem)
                        }
                        DebugLogger.debugLog("Select","API Data Source $itemsArray")
                    }

                    // Put the rebuilt items array into props
                    jsonObject1.getAsJsonObject("props")
                        ?.add("items", itemsArray)
                }
                }
            }

            DebugLogger.debugLog("Select","Select Updated JSON " + jsonObject1)
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                ).create()

            // Gson reads the rebuilt JSON, so the component's items are the expanded ones.
            val containerComponent = gson.fromJson(
                jsonObject1,
                ContainerComponent::class.java
            )

            enqueueTask(containerComponent.id)



            DebugLogger.debugLog("CUSTOM STATE","State $currentObjectIndexValue FOR ID ${containerComponent.id}")


            if (containerComponent.id == "49") {
                DebugLogger.debugLog("CUSTOM STATE", "State " + jsonObject1)
                DebugLogger.debugLog("CUSTOM STATE", containerComponent.props.visibility + "for " + containerComponent.id)
            }

                val propsJson = getJsonObject("props", JSONObject(jsonObject1.toString()))
                val onClicks = propsJson?.let { getJsonObject("onClicks", it) }
                val vars = onClicks?.let { getJsonObject("vars", it) }
                val function = onClicks?.let { getString("function", it) }
                val fwi = onClicks?.let { getJsonObject("fwi", it) }
                DebugLogger.debugLog("InteractionViews", fwi.toString())

                val type = when (onClicks?.let { getInt("type", it) }) {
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
                val target = onClicks?.let { getString("target", it) } ?: ""
                val (newTarget, _) = TemplateResolver.resolve(
                    nudgeId, target, index, interactionArray, context, variables, contextData
                )

                // SelectClickHandler returns the function that renderSelectUi calls with the
                // spinner on each later choice. isPropTriggered is passed to it as given.
                val handlerClick: ((View) -> Unit) = SelectClickHandler(
                    type,
                    newTarget,
                    vars,
                    nudgeId,
                    index,
                    interactionArray,
                    context,
                    variables,
                    contextData,
                    function,
                    fwi,
                    this@KinesysUiBuilder,
                    jsonObject1,
                    streamKey,
                    transactionId,
                    platformId,
                    onClicks,
                    onUpdateClaim,
                    containerComponent,
                    isPropTriggered
                )


                ComponentPropsApplier.apply(
                    containerComponent.props,
                    activity,
                    isNudgeAnimation)

                // renderSelectUi receives idFound as enabled, trueIndex as size, nestedDepth as
                // stateIndex and isInnerData as the streak flag.
                CoroutineScope(Dispatchers.Main).launch {
                    renderSelectUi(
                        containerComponent,
                        activity,
                        parentContainer,
                        handlerClick,
                        idFound,
                        nudgeId,
                        this@KinesysUiBuilder,
                        isNudgeAnimation,
                        contextData,
                        index,
                        trueIndex,
                        interactionView,
                        interactionState,
                        variables,
                        onComplete,
                        context,
                        onClick,
                        onToggleButton,
                        onVisibility,
                        onUpdateClaim,
                        onUpdateVars,
                        onFunction,
                        onStreakRepair,
                        arrayIndex,
                        isInnerData,
                        nestedDepth
                    )
                }



        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e,
                TextBuilders.startBuilder("Container Ui ")
            ))

        }
    }

    /**
     * Builds a grid container. State and row come from getTaskId and the template is resolved. A
     * listener exists only when onClicks is present. renderStepContent lays out the items through
     * setupTouchAndLayout on the main dispatcher. function4 serves both as a grid callback and as
     * the container's own click callback.
     */
    fun renderStepContainer(
        stepJson: JsonObject,
        subtasks: JSONArray?,
        taskStatus: JSONObject?,
        index: Int?,
        currTask: Int?,
        isStreak: Boolean,
        stateIndex: Int,
        array: String,
        prop: String,
        id: String,
        title: String,
        target: JSONObject?,
        des: JSONObject?,
        map: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        function: TaskCta,
        function2: TaskCta,
        function3: TaskCta,
        function4: TaskCta,
        function5: TaskCta,
        function6: TaskCta,
        onScratch: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        function7: (() -> Unit)?,
        visible2: Int?,
        symbol: Boolean,
        index2: Int,
        isChain: Boolean,
        compalcon: JSONObject?,
        fwidata: JSONObject?
    ) : Unit {
        try {
            System.currentTimeMillis()
            DebugLogger.debugLog("checking stepContainer", "36 $stepJson")

            // With isStreak true the state is stateIndex, whatever the rows say.
            val (state, taskIndex) = getTaskId(subtasks, taskStatus, index, currTask, stepJson, stateIndex, isStreak)

            var resolvedIndex = index
            // The fixed row from getTaskId takes precedence over index.
            if (taskIndex != null) {
                resolvedIndex = taskIndex
            }
            var data = if (state != 1) {
                TemplateResolver.resolveProperty(stepJson, "pr_$state")
            } else {
                stepJson
            }

            data = TemplateResolver.resolveTemplate(
                array,
                data,
                resolvedIndex,
                subtasks,
                target,
                des,
                map
            )
            DebugLogger.debugLog("List", "List added")
            val component = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(data, ContainerComponent::class.java)
            enqueueTask(component.id)

            val props = getJsonObject("props", JSONObject(data.toString()))
            val onClicks = if (props != null) getJsonObject("onClicks", props) else null
            val vars = if (onClicks != null) getJsonObject("vars", onClicks) else null
            var functionName = if (onClicks != null) getString("function", onClicks) else null
            val fwi = if (onClicks != null) getJsonObject("fwi", onClicks) else null
            DebugLogger.debugLog("InteractionViews", fwi.toString())

            val clickType = if (onClicks != null) getInt("type", onClicks) else null
            val actionType = when (clickType) {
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

            // A missing target becomes "" before resolution, and only the resolved text replaces
            // it.
            var targetName: String = (if (onClicks != null) getString("target", onClicks) else null) ?: ""
            val (resolvedTarget, _) = TemplateResolver.resolveText(
                array,
                targetName,
                resolvedIndex,
                subtasks,
                target,
                des,
                map
            )
            targetName = resolvedTarget

            // handleContainerClick receives id as the display id, prop as the campaign name, title
            // as the display name and index2 as the index forwarded to function4.
            var clickListener: View.OnClickListener? = View.OnClickListener { view ->
                handleContainerClick(
                    actionType, targetName, vars, array, resolvedIndex, subtasks, target, des, map,
                    functionName, data, this, id, fwi, prop, title, onClicks, function4, component, index2, view
                )
            }
            // Containers without click configuration stay non-clickable
            if (onClicks == null) {
                clickListener = null
            }
            ComponentPropsApplier.applyProps(component.props, context, symbol)
            CoroutineScope(Dispatchers.Main).launch {
                // renderStepContent receives isChain as enabled, compalcon and fwidata as task
                // data and status, des as meta, visible2 as the current task, symbol as the nudge
                // flag, function7 as completion and onScratch as the custom click.
                renderStepContent(
                    context, component, container, clickListener, isChain, subtasks, array, map,
                    compalcon, fwidata, des, visible2, function, function2, function3, function4,
                    function5, function6, symbol, function7, target, onScratch, isStreak, stateIndex
                )
            }
        } catch (e: Exception) {
            DebugLogger.errorLog("KINESYS", "List Ui ${e.message}", e)
        }
    }

    /**
     * Entry point for drawing a page. It stores the container, root JSON, task data and completion
     * callback on the builder. It takes componentJSON from taskStatus's "subTasks" and
     * interactionArray from taskData's "data", then starts renderUi on an IO coroutine with the
     * click handlers. It returns before anything is drawn.
     */
    fun generateUi(
        uiComponents: String,
        context: Context,
        containerView: ViewGroup,
        taskData: JSONObject? = null,
        taskStatus: JSONObject? = null,
        extras: JSONObject? = null,
        buttonClickHandler: TaskCta,
        textClickHandler: TaskCta,
        imageClickHandler: TaskCta,
        containerClickHandler: TaskCta,
        timerClickHandler: TaskCta,
        swipeClickHandler: TaskCta,
        customHandler: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)? = null,
        scratched: () -> Unit = {},
        isAsync: Boolean = false,
        isPreview: Boolean = false,
        customData: HashMap<String, String> = HashMap(),
        _rootId: String = "",
        _rootName: String = "",
        _taskId: String = "",
        _taskName: String = "",
        currentTask: Int? = null,
        isStreak: Boolean = false,
        stateIndex: Int = 1,
        onUIRendered: () -> Unit = {},
        templateData: JSONObject? = JSONObject(),
        rootJson: JSONObject
    ) {
        container = containerView
        compiledJson = rootJson
        if (taskData != null) {
            taskJson = taskData
        }
        onComplete = onUIRendered
        DebugLogger.debugLog("UI Generator", "UI Generator Called")
        if (taskStatus != null) {
            DebugLogger.debugLog("TaskStatus", taskStatus.toString())
            // A non-null taskStatus must contain a "subTasks" object. getJSONObject throws
            // otherwise, and the exception leaves generateUi before rendering starts.
            if (taskStatus.getJSONObject("subTasks").toString() != "{}") {
                componentJSON = taskStatus.getJSONObject("subTasks")
            }
        }
        if (taskData != null) {
            try {
                // A taskData without a "data" array only logs, and interactionArray keeps its
                // previous value.
                interactionArray = taskData.getJSONArray("data")
                DebugLogger.debugLog("subtaskData", interactionArray!!.toString())
            } catch (e: Exception) {
                DebugLogger.debugLog("subtaskData", interactionArray.toString())
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            // For a top-level render, index and meta are null and isAnimated is false. isChild is
            // false, so renderUi installs the template table and marks the nudge started.
            renderUi(
                taskData, false, uiComponents, _rootId, _rootName, _taskId, _taskName, templateData,
                isPreview, isAsync, customData, currentTask, taskStatus, extras, scratched, context,
                containerView, null, buttonClickHandler, textClickHandler, imageClickHandler,
                containerClickHandler, timerClickHandler, swipeClickHandler, customHandler, null,
                isStreak, stateIndex, false
            )
        }
    }

    /**
     * Lays out one batch of grid items from user's "users" array, starting at startIndex and
     * taking at most visibleItems, then stores the end in state.currentIndex. Each item renders
     * component.widgets with its own index and its "status" as the state index. Example: 25 users,
     * visibleItems 12, span 3 and no startingIndex render items 0 to 11 in rows starting at 0, 3,
     * 6 and 9, leaving currentIndex at 12.
     */
    @Suppress("NAME_SHADOWING")
    fun layoutGridItems(
        bindJSONArrays: Boolean,
        attributes: HashMap<String, String>,
        startIndex: Int,
        widget: JSONObject?,
        vars: JSONObject?,
        component: ContainerComponent,
        state: ComponentState,
        user: JSONObject?,
        context: Context,
        json: JSONObject?,
        visibleItems: Int,
        baseIndex: Int?,
        callback: AnyClick,
        callback2: AnyClick,
        callback3: AnyClick,
        callback4: AnyClick,
        callback5: AnyClick,
        callback6: AnyClick,
        callback7: AnyClick6?,
        externalInitiated: Boolean,
        span: Int?,
        orientation: String?,
        startingIndex: Int?
    ) {
        val list = user?.let { getJsonArray("users", it) }
        // With no "users" array there is nothing to lay out.
        list ?: return
        // A start at or past the end does nothing, so once every item is laid out further calls
        // add nothing.
        if (startIndex < list.length()) {
            val span = span ?: 1
            val firstIndex = startingIndex ?: 0
            // A startIndex of 0 means the first batch, which begins at startingIndex when one is
            // given. Example: startingIndex 5 starts at 5, and rows then break at 5, 8, 11.
            val startIndex = if(startIndex == 0 ){ firstIndex} else{ startIndex }

            // Example: start 12 with 12 visible and 25 users ends at 24; a following start of 24
            // ends at 25.
            val endIndex = minOf(startIndex + visibleItems, list.length())
            DebugLogger.debugLog("startIndex",startIndex.toString())
            DebugLogger.debugLog("endIndex",endIndex.toString())
            // Without externalInitiated the items go straight into the state's container. With it,
            // each run of span items gets its own row or column.
            var rowContainer: ViewGroup = state.linearContainer
             for (index in startIndex until endIndex) {
                 // Every `span` items start a new row (vertical grid) or column (horizontal grid)
                 if (externalInitiated && (span != 0) && ((index - firstIndex)%span == 0)) {
                     DebugLogger.debugLog("span",index.toString())
                     val row: LinearLayout
                     val rowParams: LinearLayout.LayoutParams
                     // A vertical grid stacks horizontal rows that fill the width; any other
                     // orientation lines up vertical columns that fill the height.
                     if (orientation == "vertical") {
                         row = LinearLayout(context).apply {
                             this.orientation = LinearLayout.HORIZONTAL
                         }
                         rowParams = LinearLayout.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.WRAP_CONTENT
                         )
                     } else {
                         row = LinearLayout(context).apply {
                             this.orientation = LinearLayout.VERTICAL
                         }
                     rowParams = LinearLayout.LayoutParams(
                         ViewGroup.LayoutParams.WRAP_CONTENT,
                         ViewGroup.LayoutParams.MATCH_PARENT
                     )}
                     rowContainer = row.apply {
                         layoutParams = rowParams
                     }
                     state.linearContainer.addView(rowContainer)
                     row.gravity = Gravity.CENTER

                 }
                 DebugLogger.debugLog("index16",index.toString())
                 // A missing entry renders with status 1; a present one uses its "status", which
                 // also defaults to 1 when absent.
                 val taskObject = list.getJsonObjectAt(index)
                 val taskOfferState = if (taskObject != null) {
                     val taskOfferState1 = getInt("status", taskObject)
                     DebugLogger.debugLog("userState",taskOfferState1.toString())
                     taskOfferState1 ?: 1
                 } else {
                     1
                 }
                 DebugLogger.debugLog("GridWidgets",component.widgets.toString())
                 // Each item renders the same widgets at its own index, with list.length() as
                 // size, an empty completion and a no-op for a missing callback7.
                 renderWidgets(bindJSONArrays, false, attributes, index, list.length(), widget, vars,component.widgets, json, {},context,rowContainer, user,callback,callback2,callback3,callback4,callback5,callback6,callback7 ?: { _, _, _, _, _, _ -> }, baseIndex,true, taskOfferState, false)

             }

            // Saved so the next call starts after this batch.
            state.currentIndex = endIndex
        }
    }

    /**
     * Builds a button. The variant and placeholders are resolved and the JSON becomes a
     * TextComponent. A listener always calls handleButtonClick, which calls callback only when
     * onClicks exists. ClickRenderer draws it on the main dispatcher, and errors are logged with
     * the "Button Ui " prefix.
     */
    fun renderButton(
        componentRoot: JsonObject,
        array: JSONArray?,
        widget: JSONObject?,
        taskOfferId: Int?,
        taskIndex: Int?,
        indexAsParameter: Boolean,
        sourceIndex: Int,
        variableKey: String,
        eventNameKey: String,
        interactionViewsKey: String,
        fieldNameKey: String,
        compVars: JSONObject?,
        user: JSONObject?,
        attributes: HashMap<String, String>,
        context: Context,
        parent: ViewGroup,
        callback: AnyClick,
        usedInSHB: Boolean,
        centerChain: Int,
    )
    {
        try {
            DebugLogger.debugLog("Button","Button Called")
            val(textIndex, nTaskIndex) = getTaskId(array, widget, taskOfferId, taskIndex, componentRoot, sourceIndex, indexAsParameter)
            // The dataSource's fixed row, else taskOfferId.
            val index = nTaskIndex ?: taskOfferId
            // States other than 1 read the "pr_N" child.
            val dataObject = if (textIndex == 1) componentRoot else {
                TemplateResolver.getJsonObject(componentRoot, "pr_$textIndex")
            }
            val data = TemplateResolver.resolve(variableKey,dataObject,index,array,compVars,user, attributes).also { DebugLogger.debugLog("SHB BUTTON JSON",it.toString()) }
            val gson = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
            val component = gson.fromJson(data, TextComponent::class.java)

            enqueueTask(component.id)

            val propertyObject = getJsonObject("props", JSONObject(data.toString()))
            val onClicksObject = propertyObject?.let { getJsonObject("onClicks", it) }
            val onClicksVars = onClicksObject?.let { getJsonObject("vars", it) }
            val function = onClicksObject?.let { getString("function", it) }
            val interactionViews =
                onClicksObject?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews",interactionViews.toString())
            val type = onClicksObject?.let { getInt("type", it) }
            val onClicksType = when (type) {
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
                11 ->"SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            val target = onClicksObject?.let { getString("target", it) } ?: ""

            val(resolvedText,Clicks) = TemplateResolver.resolve(variableKey, target,index,array,compVars,user, attributes)
            val onClicksListener = View.OnClickListener{
                    // handleButtonClick handles onClicks' vars as events and tracks fwi as the
                    // interaction. interactionViewsKey becomes the display id, eventNameKey the
                    // campaign name, fieldNameKey the display name, and centerChain the index
                    // passed to callback.
                    handleButtonClick(
                            onClicksVars,
                            variableKey,
                            index,
                            array,
                            compVars,
                            user,
                            attributes,
                            function,
                            data,
                            this,
                            interactionViewsKey,
                            interactionViews,
                            onClicksType,
                            resolvedText,
                            eventNameKey,
                            fieldNameKey,
                            onClicksObject,
                            callback,
                            component,
                            centerChain,
                            it
                    )
                }

            ComponentPropsApplier.apply(component.props, context, usedInSHB)

            CoroutineScope(Dispatchers.Main).launch {
                ClickRenderer(context,onClicksListener, parent ,this@KinesysUiBuilder, component, null, onClicksObject)
            }
        } catch (e: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Button Ui ")
                )
            )
        }
    }

    /**
     * Builds a carousel. After resolution the JSON becomes a ContainerComponent, whose widgets may
     * be expanded to one copy of the first widget per data item. A listener is built only when
     * onClicks exists. ScrollContainerRenderer draws it on the main dispatcher, and errors are
     * logged with the "ScrollContainer Ui " prefix.
     */
    fun renderScrollContainer(
        componentRoot: JsonObject,
        arrayFound: JSONArray?,
        widget: JSONObject?,
        taskOfferId: Int?,
        nTaskId: Int?,
        isInformativeView: Boolean,
        sequenceId: Int,
        carouselAutoScrollKey: String,
        fieldNameKey: String,
        carouselAutoScrollItemKey: String,
        fieldTypeKey: String,
        compVars: JSONObject?,
        user: JSONObject?,
        attributes: HashMap<String, String>,
        context: Context,
        parent: ViewGroup,
        callback: AnyClick,
        callback2: AnyClick,
        callback3: AnyClick,
        callback4: AnyClick,
        callback5: AnyClick,
        callback6: AnyClick,
        callback7: AnyClick6,
        usedInSHB: Boolean,
        centerChain: Int,
        appearedInFloater: Boolean,
        withMoreCoins: JSONObject?,
        userStateKeys: JSONObject?

        ) {
        try {
            val(textIndex, nTaskIndex) = getTaskId(arrayFound, widget, taskOfferId, nTaskId, componentRoot, sequenceId, isInformativeView)
            val index = nTaskIndex ?: taskOfferId

            val dataObject = if (textIndex  == 1) componentRoot else TemplateResolver.getJsonObject(componentRoot, "pr_$textIndex")

            val data = TemplateResolver.resolve(carouselAutoScrollKey,dataObject,index,arrayFound,compVars,user, attributes).also { DebugLogger.debugLog("CarouselJson",it.toString()) }
            val gson = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
            val component = gson.fromJson(data, ContainerComponent::class.java)

            enqueueTask(component.id)

            val propertyObject = getJsonObject("props", JSONObject(data.toString()))
            val dataSource = propertyObject?.let { getString("dataSource", it) }

            // One copy of the first widget per item of the bound data
            if( dataSource != "tasks" && dataSource != "streaks" && dataSource != null){
                // A dataSource other than "tasks" or "streaks" is resolved against attributes. A
                // non-empty JSONArray result expands the widgets; for example, three entries give
                // three copies of widgets[0]. Any other result leaves the widgets as authored.
                val (dataSource, jsonType) = TemplateResolver.resolve(carouselAutoScrollKey, dataSource, attributes)
                if(dataSource is JSONArray && dataSource.length() > 0){
                    val templateJson = component.widgets[0].asJsonObject
                    val expandedWidgets = JsonArray()
                    repeat(dataSource.length()) {
                        // deepCopy keeps each copy independent of the others and of the template.
                        // Nothing in this method makes the copies differ.
                        val widgetCopy = templateJson.deepCopy()
                        expandedWidgets.add(widgetCopy)
                    }
                    component.widgets = expandedWidgets
                }
            }
            else if (arrayFound != null && compVars == null) {
                // With "tasks", "streaks" or no dataSource, the task rows set the copy count, but
                // only when no compVars were passed.
                DebugLogger.debugLog("findingTime","end Here8")
                if(arrayFound.length() > 0){
                    val templateJson = component.widgets[0].asJsonObject
                    val expandedWidgets = JsonArray()
                    repeat(arrayFound.length()) {
                        val widgetCopy = templateJson.deepCopy()
                        expandedWidgets.add(widgetCopy)
                    }
                    component.widgets = expandedWidgets
                }

            }

            val propertyObjectjson = getJsonObject("props", JSONObject(data.toString()))

            val onClicksObject = propertyObjectjson?.let { getJsonObject("onClicks", it) }
            val onClicksVars = onClicksObject?.let { getJsonObject("vars", it) }
            val function = onClicksObject?.let { getString("function", it) }

            val interactionViews =
                onClicksObject?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews",interactionViews.toString())
            val type = onClicksObject?.let { getInt("type", it) }
            val onClicksType = when (type) {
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
                11 ->"SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            val target = onClicksObject?.let { getString("target", it) } ?: ""

            val(resolvedText,Clicks) = TemplateResolver.resolve(carouselAutoScrollKey, target,index,arrayFound,compVars,user, attributes)
            val onClicksListener =
                if (onClicksObject != null) {
                    View.OnClickListener {
                        handleContainerClick(
                            onClicksType,
                            resolvedText,
                            onClicksVars,
                            carouselAutoScrollKey,
                            index,
                            arrayFound,
                            compVars,
                            user,
                            attributes,
                            function,
                            data,
                            this,
                            carouselAutoScrollItemKey,
                            interactionViews,
                            fieldNameKey,
                            fieldTypeKey,
                            onClicksObject,
                            callback4,
                            component,
                            centerChain,
                            it
                        )
                    }
                } else {
                    null
                }


            DebugLogger.debugLog("Scroll","Scroll added")

            ComponentPropsApplier.apply(component.props, context, usedInSHB)


            CoroutineScope(Dispatchers.Main).launch {
                // The mutable holders carry the listener and the row index. The renderer gets the
                // callbacks in the order 1, 2, 3, 5, 6, 4, 7, and callback4 is also the target of
                // the listener above.
                ScrollContainerRenderer(
                    context,
                    component,
                    parent,
                    Ref.ObjectRef<View.OnClickListener?>().apply { element = onClicksListener },
                    appearedInFloater,
                    Ref.ObjectRef<Int?>().apply { element = index },
                    isInformativeView,
                    this@KinesysUiBuilder,
                    sequenceId,
                    callback,
                    callback2,
                    callback3,
                    callback5,
                    callback6,
                    callback4,
                    callback7,
                    withMoreCoins,
                    userStateKeys,
                    attributes
                ).render()
            }

        } catch (e: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("ScrollContainer Ui ")
                )
            )
        }
    }


    /**
     * Builds a container from template and state. The variant and placeholders are resolved with
     * templateId and the two variable sets, and the JSON becomes a ContainerComponent. A listener
     * exists only with onClicks and hands the click to CTAHandler on the main dispatcher.
     * ContainerRenderer draws it, passing every callback on to its children.
     */
    fun addContainer(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray?,
        stateArray: JSONObject?,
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
        onDismissNudge: (() -> Unit)?,
        parentIndex: Int? = null,
        isAnimationEnabled: Boolean,
        depth:Int,
        isParentActionable:Boolean,
        attributesJson:JSONObject?,
        settingsJson:JSONObject?,
        parentIndexId:Int?) {
        try {

            val start = System.currentTimeMillis()
            val (stateIndex,newRefId) = getTaskId(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            // toInt on an Int changes nothing.
            val currentState = stateIndex.toInt()
            // The dataSource's fixed row, else parentStateId. It serves as stateId both for
            // resolution and for the CTA.
            val animationRefId = newRefId ?: parentStateId
            val resolvedTemplate = if (currentState != 1) {
                TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
            } else fullTemplateJson
            val templateForConverting = TemplateResolver.resolveTemplate(templateId,resolvedTemplate,animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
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
            val propsJson = getJsonObject("props", JSONObject(templateForConverting.toString()))

            val actionsObject = propsJson?.let { getJsonObject("onClicks", it) }

            val experienceObject = actionsObject?.let { getJsonObject("vars", it) }

            val functionName = actionsObject?.let { getString("function", it) }

            val functionJson = actionsObject?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews", "${functionJson}")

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
            // Only the first resolved string becomes the target.
            val (resolvedTarget,resolvedErrorTarget) = TemplateResolver.resolveTemplateStrings(templateId, actionsObject?.let { getString("target", it) } ?: "",animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            val target = resolvedTarget
            val clickListener = actionsObject?.let {
                View.OnClickListener {
                    // The CTA runs in a new main-dispatcher coroutine, so the click callback
                    // returns before handleCTA starts.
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

            // Props are adjusted before ContainerRenderer reads them.
            ComponentPropsApplier.applyProps(container.props, context, isAnimationEnabled)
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
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Container Ui ")))
        }
    }


    /**
     * Builds a countdown timer. The variant and placeholders are resolved, and the JSON becomes a
     * CountdownTimer through TimerPropsDeserializer. A listener, attached whether or not onClicks
     * exists, passes clicks to CTAHandler together with the timer. CountdownTimerRenderer draws it
     * with onClicks as its data.
     */
    fun addTimer(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray?,
        stateArray: JSONObject?,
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
            val (stateIndex,newRefId) = getTaskId(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            val currentState = stateIndex.toInt()
            val animationRefId =newRefId ?: parentStateId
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
            val timer = GsonBuilder()
                .registerTypeAdapter(TimerProps::class.java, TimerPropsDeserializer())
                .create().fromJson(templateForConverting, CountdownTimer::class.java)
            DebugLogger.debugLog("CTIMMER","2")
            // The id is registered only after deserialization succeeds, so a template Gson cannot
            // read never enters the pending list.
            enqueueTask(timer.id)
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



            CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                CountdownTimerRenderer(
                    context = context,
                    timer = timer,
                    helper = this@KinesysUiBuilder,
                    container = parentContainer,
                    dataJson = actionsObject,
                    clickListener = onClickListener
                ).render()

            }

        }catch(e: Exception) {
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("CountdownTimer Ui ")))
    }


    }

    /**
     * Builds custom HTML content. It is a ContainerComponent resolved like the other containers.
     * CustomHtmlRenderer draws it with a listener that does nothing and with isParentActionable as
     * enabled.
     */
    fun addCustomHtml(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray?,
        stateArray: JSONObject?,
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
    val (stateIndex,newRefId) = getTaskId(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
    val currentState = stateIndex.toInt()
    val animationRefId = newRefId ?: parentStateId
    // State 2 reads "pr_2", as in the other builders.
    val resolvedTemplate = if (currentState != 1) {
        TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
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
    // A non-null listener with no action.
    val clickListener = View.OnClickListener { }
    ComponentPropsApplier.applyProps(container.props, context, isAnimationEnabled)
    CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
        CustomHtmlRenderer(
            component = container,
            context = context,
            container = parentContainer,
            clickListener = clickListener,
            enabled = isParentActionable,
            helper = this@KinesysUiBuilder
        ).render()

    }


}catch(e: Exception) {
    DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("CHTML Ui ")))

}
    }



    /**
     * Builds a list. It is resolved like addContainer, gets a CTA listener only when onClicks
     * exists, and is handed to a ListRenderJob on the main dispatcher with the callbacks and
     * variable sets. isAnimationEnabled is passed as both isAnim and isExperienceEnabled.
     */
    fun addList(
        fullTemplateJson: JsonObject,
        variantComponents: JSONArray?,
        stateArray: JSONObject?,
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
        onDismissNudge: (() -> Unit)?,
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
            val (stateIndex,newRefId) = getTaskId(variantComponents, stateArray, parentStateId, parentRefId, fullTemplateJson, stateId, isParentAnimated)
            val currentState = stateIndex.toInt()
            val animationRefId = newRefId ?: parentStateId
            val resolvedTemplate = if (currentState != 1) {
                TemplateResolver.resolveStateTemplate(fullTemplateJson, "pr_${currentState}")
            } else fullTemplateJson
            val templateForConverting = TemplateResolver.resolveTemplate(templateId, resolvedTemplate,animationRefId,variantComponents,campaignVars,experienceVars,storageVarsJson)
            DebugLogger.debugLog("List", "List added")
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
            DebugLogger.logWithSentinel("KINESYS",ExceptionFormatter.formatException(e, TextBuilders.startBuilder("List Ui ")))

        }
    }


    init {
        // Logs the view-entry map and its entry with the largest value after a short delay
        CoroutineScope(Dispatchers.IO).launch {
            delay(1500)
            DebugLogger.debugLog("ViewEntry", valueMap.toString())

            // The values are strings, so maxByOrNull compares them as text: "9" ranks above "10".
            // The map read is whichever one valueMap holds 1.5 s after construction.
            val maxEntry = valueMap.maxByOrNull { it.value }
            DebugLogger.debugLog("ViewEntry Size", valueMap.keys.size.toString())
            DebugLogger.debugLog("ViewEntry Max", maxEntry.toString())
        }
    }

    /**
     * Builds a scratch card. The variant and placeholders are resolved. A copy of the JSON with
     * props.modal forced to false is translated by ConfigKeyMapper and passed on as updatedJson,
     * while the component itself is read from the untranslated JSON. A click handler exists only
     * with onClicks. ScratchCardCoroutine draws the card with the trackers and callbacks; the
     * modal argument travels separately.
     */
    private fun showScratchCard(
        component: JsonObject,
        interactionArray: JSONArray?,
        parentViews: JSONObject?,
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
        attr: HashMap<String, String>,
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

            val iVal = getTaskId(
                interactionArray, parentViews, i, j, component, f, taskLoop
            )
            var prVal = iVal.first
            val currentTaskIndex = iVal.second ?: i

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

            val props = getJsonObject("props", currentComponentJman)
            // The copy always says modal false, whatever modal value was passed in.
            props?.put("modal",false)
            currentComponentJman.put("props",props)

            var updatedJson = ConfigKeyMapper.translate(currentComponentJman)


            DebugLogger.debugLog("Updated JSON", updatedJson.toString())

            var scratchComponent = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(currentComponent, ContainerComponent::class.java)


            enqueueTask(scratchComponent.id)

            var scratchProps = getJsonObject("props", JSONObject(currentComponent.toString()))
            val onClicksJson =  scratchProps?.let { getJsonObject("onClicks", it) }
            val onClicksJson2 = onClicksJson?.let { getJsonObject("vars", it) }
            val fName = onClicksJson?.let { getString("function", it) }
            val interactionViewsJsonObject = onClicksJson?.let { getJsonObject("fwi", it) }

            DebugLogger.debugLog("InteractionViews", interactionViewsJsonObject.toString())

            val type = onClicksJson?.let { getInt("type", it) }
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
            var propsVal = onClicksJson?.let { getString("target", it) }?:""

            val resolvedTarget = TemplateResolver.resolveText(
                ctype,
                propsVal,
                currentTaskIndex,
                interactionArray,
                videoView, splitTest, attr
            )
            propsVal = resolvedTarget.first


            // handleContainerClick gets pr as the display id, pw as the campaign name, ctx as the
            // display name and rsp as the index passed to imageClickHandler.
            val scratchClickListener= View.OnClickListener {
                handleContainerClick(
                    intVal, propsVal, onClicksJson2, ctype, currentTaskIndex, interactionArray, videoView, splitTest, attr, fName,
                    currentComponent, this@KinesysUiBuilder, pr, interactionViewsJsonObject, pw, ctx, onClicksJson,
                    imageClickHandler, scratchComponent, rsp, it
                )
            }.takeIf { onClicksJson != null }
            val containerComponent = scratchComponent



            ComponentPropsApplier.applyProps(containerComponent.props,context,passFailSequentially)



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
            val error = ExceptionFormatter.formatException(
                e, TextBuilders.startBuilder("Scratchcard Ui ")
            )
            DebugLogger.logWithSentinel(tag = "KINESYS", message = error)

        }
    }

    /**
     * Handles a share tap. It tracks the click and the custom target, reports
     * NUDGE_COMPONENT_CTA_CLICK and registers secondary clicks. When onClicks exists it calls
     * imageClickHandler with "SHARE_INTENT" as the target. It then opens the system chooser with
     * shareText as plain text. The parameters pageName, containerTag and pendingRootName shadow
     * the fields of the same names and hold what showShare passed.
     */
    private fun handleShareClick(
        ctype: String,
        target: String,
        updatedJson:JsonObject,
        props: JSONObject?,
        taskId: String,
        i: Int?,
        interactionArray: JSONArray?,
        parentViews: JSONObject?,
        splitTest: JSONObject?,
        attr: HashMap<String, String>,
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

        val interactionViews: HashMap<String, Any?> = HashMap()

        interactionViews["CLICK_TYPE"] = ctype
        // target is already a String; toString returns it unchanged.
        interactionViews["TARGET"] = target.toString()

        // A widget with no "name" is reported as "NOT AVAILABLE".
        val name =  updatedJson.getAsJsonObject("props")?.get("name")?.asString?:"NOT AVAILABLE"

        // props here is the fwi object. Without it, trackClick is not called.
        props?.let {
            ClickTracker.trackClick(
                actionJson = it,
                taskId = taskId,
                position = i,
                templateDataArray = interactionArray,
                userDataMap = parentViews,
                defaultDataMap = splitTest,
                customParams = attr,
                clickType = ctype,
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
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, interactionViews))

        val jsonObject = JSONObject(updatedJson.toString())

        val clicks = getJsonObject("props", jsonObject)
            ?.let { getJsonArray("clicks", it) }

           clicks?.let {
                builder.addSecondaryClicks(
                    it,
                    taskId,
                    containerTag
                )
            }


        response?.let {
            // The callback runs before the chooser opens. Its third argument is always
            // "SHARE_INTENT", not the resolved target.
            imageClickHandler(
                imageContainer.id, ctype, "SHARE_INTENT", index, imageContainer.props.closeRoot
            )
        }

        DebugLogger.debugLog("Share",TextBuilders.startBuilder("Share Intent Triggered ").append(imageContainer.props.shareText).toString())

        // ACTION_SEND with text/plain and EXTRA_TEXT is the platform's plain-text share. A null
        // shareText is sent as a missing extra.
        val shareIntent = Intent()
        shareIntent.apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, imageContainer.props.shareText)
            type = "text/plain"

        }
        // The new-task flag on the chooser intent lets a non-Activity context start it.
        context.startActivity(Intent.createChooser(shareIntent,"Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))


    }

    /**
     * Builds a stepper. After resolution the JSON is deserialized twice into separate
     * ContainerComponents. containerComponent stays as read; debug goes through applyProps and is
     * the one registered as pending. StepperCoroutine receives both, together with the unresolved
     * component.
     */
    private fun showStepper(
        component: JsonObject, interactionArray: JSONArray?, parentViews: JSONObject?, i: Int?, j: Int?, taskLoop: Boolean, f: Int, ctype: String, videoView: JSONObject?, splitTest: JSONObject?, attr: HashMap<String, String>, context: Context,
        popupContainer: ViewGroup, setInteractionViews: (Any?, Any?, Any?, Any?, Any?) -> Unit, trackImpression: (Any?, Any?, Any?, Any?, Any?) -> Unit, trackEvent: (String, String,String, Map<String, Any>?,String?) -> Unit,
        imageClickHandler: (String?, String, String, Int, Boolean?) -> Unit, saveActionProps: (Any?, Any?, Any?, Any?, Any?) -> Unit, saveAnalyticsProps: (Any?, Any?, Any?, Any?, Any?) -> Unit, reEvaluatePage: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, dismissConfetti: (() -> Unit)? = null, quickBalloon: Int?,
        passFailSequentially: Boolean, containsPeriod: Boolean, expColor: JSONObject?, intColor: JSONObject?, renderId: Int?) {

        try {

            val iVal = getTaskId(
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


                val popUp = StepperCoroutine(context = context, stepperThenBlock = containerComponent, ogComponent = component, containerComponent = debug, popupContainer = popupContainer,
                    prVal = prVal, currentTaskIndex = currentTaskIndex, renderId = renderId, actionStmtRun = imageClickHandler, containsPeriod = containsPeriod, builder = this@KinesysUiBuilder,
                    passFailSequentially = passFailSequentially, attr = attr, expColor = expColor, intColor = intColor, splitTest = splitTest, dismissConfetti = dismissConfetti, videoView = videoView,
                    uiImpression = setInteractionViews, trackImpression = trackImpression, trackEvent = trackEvent, saveActionProps = saveActionProps, saveAnalyticsProps = saveAnalyticsProps,
                    increase = reEvaluatePage, quickBalloon = quickBalloon, taskLoop = taskLoop, f = f)
            }


        } catch (e: Exception) {
            val error = ExceptionFormatter.formatException(
                e, TextBuilders.startBuilder("Step Ui ")
            )
            DebugLogger.logWithSentinel(tag = "KINESYS", message = error)
        }
    }

    private fun ignoreClick(v: View){

    }


    /**
     * Handles one secondary click. "EVENT" tracks target as an event name through Nudge.
     * "STREAK_REPAIR" and "SUBMIT_FORM" do nothing, and any other type is logged.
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
                // copyText is resolved without the custom params. A missing copyText sets it to
                // "".
                imageComponent.props.copyText = it.first
            }

        val clipBoard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is built now from the resolved copyText but placed on the clipboard only after
        // the reports and callback below.
        val clip = ClipData.newPlainText("Copied To Clipboard", imageComponent.props.copyText)

        val widgetName = updatedJsonObject.element
            .getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"

        // tempClick is the fwi object. Without it, trackClick is not called.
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
        val secondaryClicks = getJsonObject("props", JSONObject(updatedJsonObject.element.toString()))
            ?.let { getJsonArray("clicks", it) }

        secondaryClicks?.let {
            addSecondaryClicks(it, taskId, rootId)
        }

        secondaryTempClick?.let {
            ClickTracker.trackInteraction(taskId, it)
        }

        val componentId = updatedJsonObject.element.get("id")?.asString ?: ""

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
        // The callback gets "COPY_INTENT" as click type and the copied text as target. It runs
        // before the clipboard write.
        imageclicks.invoke(
            imageComponent.id,
            "COPY_INTENT",
            imageComponent.props.copyText!!,
            index,
            imageComponent.props.closeRoot
        )
        // setPrimaryClip replaces whatever the clipboard held.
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
                // The toast text is "" when toastMessage is absent, and is resolved before
                // deciding whether to show it.
                imageComponent.props.toastMessage = it.first
            }
        DebugLogger.infoLog("Copy Button Clicked", "Here")
        // A null showToast counts as false, so no toast is shown.
        if (imageComponent.props.showToast == true) {
            Toast.makeText(context, imageComponent.props.toastMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reports a container click whose values are held in mutable holders. The order is: secondary
     * clicks, the interaction, the event, the fwi click, then the NUDGE_COMPONENT_CTA_CLICK
     * report. containerClick runs last, only when clickTracking is non-null.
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

        // Click type and target go in first; the campaign and widget fields are added just before
        // dispatch.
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
     * Reports an image click the way handleContainerClick does, in the order fwi click, event,
     * secondary clicks, interaction, report. imageclicks runs only when clickTracking is non-null.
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
     * Reports a timer click in the order fwi click, secondary clicks, event, interaction, report.
     * timerclick runs when clickTracking is non-null.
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
        clickTracking?.let {
            // A null closeRoot is passed as false through the == true comparison.
            timerclick.invoke(
                counterTimer.id,
                finalClickType,
                target.element,
                index,
                counterTimer.props.closeRoot == true
            )
        }
    }

    /**
     * Renders a list of widgets into container. Each widget is merged with its entry in stateJson,
     * given an empty "widgets" array when it has none, and dispatched on its numeric "type" to one
     * builder. Rive widgets and unknown types produce nothing. Each widget has its own try, so one
     * failing widget does not stop the rest.
     */
    fun renderWidgets(isLast: Boolean, isInteractive: Boolean, attributes: HashMap<String, String>, removeTime: Int?, size: Int?, parentJSON: JSONObject?, parentComp: JSONObject?, widgets: JsonArray, interactionViews: JSONObject?, completion: (()->Unit)?, context: Context, container: ViewGroup, backComp: JSONObject?, onButtonEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onTextEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onImageEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeProgress: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeTimer: (Any?, Any?, Any?, Any?, Any?) -> Unit, swipeEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit, onContainerEvent: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, containerCount: Int?, isChildContainer: Boolean, retryCount: Int, isAnimated: Boolean) {

       for (data in widgets) {

         try {
                 val widgetJson = data.asJsonObject

            // Make an explicit copy to avoid original mutation
           val widgetId = data.asJsonObject.get("id").asString
            // The merge works on a JSONObject copy, so the caller's Gson widget is left unchanged.
            val json = JSONObject(widgetJson.toString())
            // Every widget needs an entry under its id in stateJson. A missing entry raises, and
            // the catch below skips the widget.
            val overrideJson= getJsonObject(widgetId,stateJson!!)
            // ConfigKeyMapper merges the state entry over the widget JSON.
            val updatedJson = ConfigKeyMapper.mergeVariant(json, overrideJson!!)

            // Container builders read "widgets", so an empty array stands in when the widget has
            // none.
            if(!updatedJson.has("widgets")){
               updatedJson.put("widgets",JSONArray() )
            }

            if(data.asJsonObject.get("id").asString == "3") {
                DebugLogger.debugLog("json data 1",data.asJsonObject.toString())
                DebugLogger.debugLog("json data 2",getJsonObject(widgetId,stateJson!!)!!.toString())
                DebugLogger.debugLog("json data 3",updatedJson.toString())

            }

          // Converted back to Gson form, which the builders read.
          val rootObj = ConfigKeyMapper.toJsonObject(updatedJson)

            // "type" must be numeric; it is compared with NudgeWidget values one by one below.
            val type = rootObj.get("type").asInt

            val gsonO = Gson()

          // Text goes to bindTextUi, TextInput to showText and Swipe to bindSwipeUi.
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
                    // Container, EmptyState, CarouselSlide, StepItem and ListItem are all built by
                    // addContainer.
                    DebugLogger.debugLog("RIVE","RIVE")

                    addContainer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if ( type ==NudgeWidget.Step.value) {

                     showStepper(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.List.value || type== NudgeWidget.StepContainer.value) {
                      // List and StepContainer are both built by addList.
                      DebugLogger.debugLog("UI Generator", "StepConatiner")

                    addList(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp)
                } else if (type == NudgeWidget.GridContainer.value) {

                    // GridContainer goes to renderStepContainer; GridItem goes to bindListItemUi.
                    renderStepContainer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp)
                } else if (type == NudgeWidget.GridItem.value) {

                    bindListItemUi(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.ScrollContainer.value) {
                    // ScrollContainer goes to renderScroll.
                    renderScroll(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.ProgressBar.value) {

                    showProgressBar(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,swipeProgress,isInteractive,type)
                } else if (type == NudgeWidget.ScratchCard.value) {

                    showScratchCard(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size,isAnimated)
                } else if (type == NudgeWidget.Select.value) {

                    renderSelect(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,completion,containerCount,isInteractive,type,isLast,parentJSON,parentComp,size)
                } else if (type == NudgeWidget.Carousel.value) {

                    // Carousel goes to renderScrollContainer.
                    renderScrollContainer(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,activeId,pageName,containerTag,backComp,interactionViews,attributes,context,container,onButtonEvent,onTextEvent,onImageEvent,swipeProgress,swipeTimer,swipeEvent,onContainerEvent,isInteractive,type,isLast,parentJSON,parentComp)

                } else if (type == NudgeWidget.CustomHTML.value) {

                    // CustomHTML is the last type checked; a type matching none of these branches
                    // draws nothing.
                    addCustomHtml(rootObj,interactionArray,componentJSON,removeTime,containerCount,isChildContainer,retryCount,pendingRootName,backComp,interactionViews,attributes,context,container,isInteractive,isLast)
                }
            } catch (e: Exception) {
                // A widget that fails to render is skipped
                DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Widget Ui ")))
            }
        }

    }


    /**
     * Queues a task name for flushQueue. Only the first task added to an empty list, with no pass
     * already scheduled, posts a flush. Later tasks just join the list and rely on that pass.
     * componentList and isAnimating are guarded by the componentList lock, which removePending and
     * the posted flush also take.
     */
    fun enqueueTask(task: String) {
        synchronized(componentList) {

        // Example: with an empty list and no flush scheduled, enqueueing "a" posts a flush for 100
        // ms later, and enqueueing "b" only joins the list. If both are removed before the flush,
        // removePending cancels it and runs onComplete.
        val wasEmpty = componentList.isEmpty()
        componentList.add(task)

        // Start processing if it wasn't already
        if (wasEmpty && !isAnimating) {
            isAnimating = true
            // The flush runs on the main looper after 100 ms. If ids are still pending then, it
            // runs onComplete right away, and later removals no longer call it.
            mainHandler.postDelayed({ flushQueue(this) }, 100)
        }
        }
    }

    /**
     * Runs the extra clicks listed in a component's props "clicks". Only types 7, 10 and 11 are
     * known, and of those only EVENT does anything, through handleClickType. An element that is
     * not an object raises, which ends the loop and leaves the later clicks unrun.
     */
    fun addSecondaryClicks(clicks: JSONArray, componentId: String, componentName: String) {
        try {
            for (i in 0 until clicks.length()) {
                // Each click is copied, so the caller's array is left unchanged.
                val click = JSONObject(clicks.getJSONObject(i).toString())
                DebugLogger.debugLog("InteractionViews", getJsonObject("fwi", click).toString())
                val type = getInt("type", click)
                val clickType = when (type) {
                    7 -> "EVENT"
                    10 -> "STREAK_REPAIR"
                    11 -> "SUBMIT_FORM"
                    else -> {
                        DebugLogger.errorLog("KINESYS", "Unknown click type: ${getInt("type", click)}", null)
                        "UNKNOWN"
                    }
                }
                val target = getString("target", click) ?: ""
                handleClickType(clickType, target, componentId, componentName)
            }
        } catch (e: Exception) {
            Log.e("NUDGE KINESYS", "Error adding secondary clicks: ${e.message}")
        }
    }

    /**
     * Spotlight's form of generateUi: renders jsonString into kinesysUi in the nudge scale, theme
     * being the flow's root JSON (its "fwi" is the widget state). Clicks reach the trackers as
     * (clickType, widgetId, target); what popupAttacher returns runs once the content is drawn.
     */
    fun update(
        kinesysUi: ViewGroup, rootLayout: ViewGroup, tileLayout: ViewGroup?, jsonString: String, context: Context, theme: JSONObject,
        sdkScaleFactor: Float, nudgeBid: String, nudgeId: String, rootId: String, componentId: String,
        clickTracking: (String, String, String) -> Unit, popupAttacher: (Any?, Any?, Any?, Any?, Any?) -> () -> Unit,
        inputTracking: (String, String, String) -> Unit, imageClickTracking: (String, String, String) -> Unit,
        containerClickTracking: (String, String, String) -> Unit, idClickTracking: (String, String, String) -> Unit,
        onMultiEventFlow: (String, String, String) -> Unit
    ) {
        // Adapts a three-string tracker to TaskCta: the first two arguments swap places and the
        // last two are dropped. Example: a click on widget "w1" of type "CLOSE" with target "t"
        // calls track("CLOSE", "w1", "t").
        fun cta(track: (String, String, String) -> Unit): TaskCta = { id, type, target, _, _ -> track(type, id, target) }
        DebugLogger.debugLog("KINESYS", "Spotlight $nudgeId, scale $sdkScaleFactor, root ${rootLayout.id}, tile ${tileLayout != null}")
        // isAsync true reaches renderWidgets as isInteractive. rootName is the theme's "name",
        // empty when absent, and templateData is its "fwi". A theme without "fwi" leaves stateJson
        // null, and renderWidgets then skips every widget. onUIRendered calls popupAttacher and
        // runs the function it returns.
        generateUi(
            jsonString, context, kinesysUi, buttonClickHandler = cta(clickTracking), textClickHandler = cta(inputTracking),
            imageClickHandler = cta(imageClickTracking), containerClickHandler = cta(containerClickTracking),
            timerClickHandler = cta(idClickTracking), swipeClickHandler = cta(onMultiEventFlow), isAsync = true,
            _rootId = rootId, _rootName = theme.optString("name"), _taskId = nudgeId, _taskName = nudgeBid,
            onUIRendered = { popupAttacher(null, null, null, null, null).invoke() },
            templateData = theme.optJSONObject("fwi"), rootJson = theme
        )
    }

    /** Runs NEXT_NUDGE clicks. */
    var transitionAnimationManager: TransitionAnimationManager? = TransitionAnimationManager(this)

    /** What the user did on the page (EventConstants keys). */
    val userEvent: MutableMap<String, Boolean> = HashMap()

    /** Renders widgets into a view group with the callbacks and data of the last renderUi. */
    private var widgetRenderer: ((JsonArray, ViewGroup) -> Unit)? = null

    /**
     * Renders {"widgets":[...]} into containerView. taskId/taskName name the campaign and
     * rootId/rootName the display in click reports; templateData (the root's "fwi") holds each
     * widget's state by widget id; taskData rows and extras fill placeholders.
     */
    fun renderUi(
        taskData: JSONObject?, isChild: Boolean, uiComponents: String, rootId: String, rootName: String, taskId: String, taskName: String,
        templateData: JSONObject?, isPreview: Boolean, isAsync: Boolean, customData: HashMap<String, String>, currentTask: Int?,
        taskStatus: JSONObject?, extras: JSONObject?, scratched: () -> Unit, context: Context, containerView: ViewGroup, index: Int?,
        buttonClickHandler: TaskCta, textClickHandler: TaskCta, imageClickHandler: TaskCta, containerClickHandler: TaskCta,
        timerClickHandler: TaskCta, swipeClickHandler: TaskCta, customHandler: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
        meta: JSONObject?, isStreak: Boolean, stateIndex: Int, isAnimated: Boolean
    ) {
        try {
            // The identity fields are filled crosswise: pageName gets rootId, containerTag gets
            // rootName, pendingRootName gets taskId and activeId gets taskName. renderWidgets
            // passes them to the builders in that form.
            pageName = rootId
            containerTag = rootName
            pendingRootName = taskId
            activeId = taskName
            // stateJson and configJson both point at the same templateData object.
            stateJson = templateData
            configJson = templateData
            // valueMap and customData share the caller's map, so select choices written into
            // valueMap land there too.
            valueMap = customData
            this.customData = customData
            actionProps = JSONObject().put("root_id", rootId).put("component_id", rootId)
            // Only a top-level render replaces the template table used by SUBMIT_FORM and marks
            // the nudge started; child renders leave both unchanged.
            if (!isChild) {
                ComponentInflater.templates = compiledJson ?: JSONObject()
                SentinelUiBuilder.nudgeStarted = true
            }
            val custom = customHandler ?: { _, _, _, _, _, _ -> }
            // The closure keeps this call's data and callbacks. renderTemplate,
            // applyContainerProps and applyOverlayContainerProps reuse it, so nested content
            // renders with the arguments of the latest renderUi call.
            widgetRenderer = { widgets, parent ->
                renderWidgets(
                    !isPreview, isAsync, customData, index, null, taskData, taskStatus, widgets, meta, scratched, context, parent, extras,
                    buttonClickHandler.anyArgs(), textClickHandler.anyArgs(), imageClickHandler.anyArgs(), containerClickHandler.anyArgs(),
                    timerClickHandler.anyArgs(), swipeClickHandler.anyArgs(), custom, currentTask, isStreak, stateIndex, isAnimated
                )
            }
            // uiComponents must be a JSON object; anything else raises and is logged with the
            // "Render Ui " prefix.
            val widgets = JsonParser.parseString(uiComponents).asJsonObject.getAsJsonArray("widgets")
            widgetRenderer?.invoke(widgets, containerView)
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Render Ui ")))
        }
    }

    /** A scroll container: its widgets in a scrolling container (horizontal when its orientation is). */
    fun renderScrollUi(
        stateIndex: Int, context: Context, parent: ViewGroup, builder: KinesysUiBuilder, component: ContainerComponent, size: Int?,
        currentTask: Int?, localVars: HashMap<*, *>, completion: (() -> Unit)?, buttonClick: AnyClick, textClick: AnyClick,
        imageClick: AnyClick, containerClick: AnyClick, timerClick: AnyClick, swipeClick: AnyClick, customClick: AnyClick6,
        clickListener: View.OnClickListener?, index: Int?, taskData: JSONObject?, taskStatus: JSONObject?, meta: JSONObject?,
        vars: JSONObject?, enabled: Boolean, isNudge: Boolean, isStreak: Boolean
    ) {
        try {
            // Any orientation other than "horizontal" scrolls vertically.
            val horizontal = component.props.orientation == "horizontal"
            val content = ContainerView2(context, component.props, parent, clickListener, enabled)
            content.tag = "nudge_${component.id}"
            val scroll: FrameLayout = if (horizontal) HorizontalScrollView(context) else ScrollView(context)
            // The scroll view takes over the content's layout params. The content is then sized to
            // wrap along the scroll axis and fill across it, so it can grow past the viewport in
            // the scrolling direction.
            scroll.layoutParams = content.layoutParams
            content.layoutParams = FrameLayout.LayoutParams(
                if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                if (horizontal) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
            scroll.addView(content)
            // The widgets render into the content's inner linear container before the scroll view
            // is attached. renderWidgets gets enabled as isLast, isNudge as isInteractive, index
            // as removeTime and isStreak as isChildContainer.
            @Suppress("UNCHECKED_CAST")
            builder.renderWidgets(
                enabled, isNudge, localVars as HashMap<String, String>, index, size, taskData, taskStatus, component.widgets, meta, completion,
                context, content.linearContainer, vars, buttonClick, textClick, imageClick, containerClick, timerClick, swipeClick, customClick,
                currentTask, isStreak, stateIndex, false
            )
            // The slide is sized from parent's dimensions at this moment.
            if (component.props.hasTransition) scroll.animation = createSlideAnimation(component.props.transition, parent)
            parent.addView(scroll)
            // removePending runs only after everything above succeeded; an exception leaves the id
            // pending.
            builder.removePending(component.id)
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("ScrollContainer Ui ")))
        }
    }

    /** A select: the container's widgets, then a drop-down of props.items; a choice is kept in valueMap and handled as a click. */
    fun renderSelectUi(
        component: ContainerComponent, context: Context, parent: ViewGroup, onSelect: (View) -> Unit, enabled: Boolean, taskId: String,
        builder: KinesysUiBuilder, isNudge: Boolean, localVars: HashMap<*, *>, index: Int?, size: Int?, taskData: JSONObject?,
        taskStatus: JSONObject?, meta: JSONObject?, completion: (() -> Unit)?, vars: JSONObject?, buttonClick: AnyClick,
        textClick: AnyClick, imageClick: AnyClick, containerClick: AnyClick, timerClick: AnyClick, swipeClick: AnyClick,
        customClick: AnyClick6, currentTask: Int?, isStreak: Boolean, stateIndex: Int
    ) {
        try {
            // The container view has no click listener of its own; choices come through the
            // spinner.
            val view = ContainerView2(context, component.props, parent, null, enabled)
            view.tag = "nudge_${component.id}"
            @Suppress("UNCHECKED_CAST")
            builder.renderWidgets(
                enabled, isNudge, localVars as HashMap<String, String>, index, size, taskData, taskStatus, component.widgets, meta, completion,
                context, view.linearContainer, vars, buttonClick, textClick, imageClick, containerClick, timerClick, swipeClick, customClick,
                currentTask, isStreak, stateIndex, false
            )
            val spinner = Spinner(context)
            val adapter = LabeledSpinnerAdapter(context, component.props.items, component.props.bgColor, component.props)
            spinner.adapter = adapter
            spinner.isEnabled = enabled
            // The first callback comes from the spinner's initial selection and only sets shown;
            // later callbacks call onSelect with the spinner.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                private var shown = false
                override fun onItemSelected(list: AdapterView<*>?, item: View?, position: Int, id: Long) {
                    // The value is whatever the adapter's selectItem returns for that position,
                    // stored under the component id before onSelect runs.
                    builder.valueMap[component.id] = adapter.selectItem(position)
                    // The spinner reports its initial item on its own; only later choices are clicks.
                    if (shown) onSelect(spinner) else shown = true
                }

                override fun onNothingSelected(list: AdapterView<*>?) {}
            }
            // The spinner goes below the container's widgets at full width.
            view.linearContainer.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            parent.addView(view)
            DebugLogger.debugLog("Select", "Select ${component.id} of $taskId shown")
            builder.removePending(component.id)
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Select Ui ")))
        }
    }

    /** A grid: the item widgets repeat for each of vars' "users", paged by setupTouchAndLayout. */
    fun renderStepContent(
        context: Context, component: ContainerComponent, parent: ViewGroup, clickListener: View.OnClickListener?, enabled: Boolean,
        data: JSONArray?, taskId: String?, localVars: HashMap<String, String>, taskData: JSONObject?, taskStatus: JSONObject?,
        meta: JSONObject?, currentTask: Int?, buttonClick: Function5<*, *, *, *, *, Unit>, textClick: Function5<*, *, *, *, *, Unit>, imageClick: Function5<*, *, *, *, *, Unit>,
        containerClick: Function5<*, *, *, *, *, Unit>, timerClick: Function5<*, *, *, *, *, Unit>, swipeClick: Function5<*, *, *, *, *, Unit>, isNudge: Boolean, completion: (() -> Unit)?, vars: JSONObject?, customClick: AnyClick6,
        isStreak: Boolean, stateIndex: Int
    ) {
        try {
            val view = ContainerView2(context, component.props, parent, clickListener, enabled)
            view.tag = "nudge_${component.id}"
            DebugLogger.debugLog("GridWidgets", "Grid ${component.id} of $taskId, ${data?.length()} rows, streak $isStreak nudge $isNudge ${completion != null}")
            // setupTouchAndLayout starts at index 0 of a new ComponentState over the view's linear
            // container. span serves as cell spacing and there is no start override. taskStatus is
            // passed as its vars and vars as its user, whose "users" array holds the items.
            setupTouchAndLayout(
                this, enabled, component, localVars, stateIndex, taskData, taskStatus, component, view, ComponentState(view.linearContainer, 0), vars,
                context, meta, currentTask, buttonClick.anyArgs(), textClick.anyArgs(), imageClick.anyArgs(), containerClick.anyArgs(),
                timerClick.anyArgs(), swipeClick.anyArgs(), true, component.props.span, null
            )
            parent.addView(view)
            removePending(component.id)
        } catch (e: Exception) {
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Grid Ui ")))
        }
    }

    /** Renders a template (its "widgets", or its first variant's) into the page, its "fwi" becoming the widget state. */
    fun renderTemplate(template: JSONObject, componentId: String, experienceId: String, isRoot: Boolean) {
        // With no page container there is nothing to draw into.
        val parent = container ?: return
        // A template's "fwi" replaces the widget state; without one the previous state stays.
        template.optJSONObject("fwi")?.let { stateJson = it }
        // Widgets come from the template's "widgets", else from its first variant's "widgets";
        // with neither, nothing is drawn.
        val widgets = template.optJSONArray("widgets") ?: template.optJSONArray("variants")?.optJSONObject(0)?.optJSONArray("widgets") ?: return
        DebugLogger.debugLog("KINESYS", "Template after $componentId of $experienceId")
        // nudgeStarted follows isRoot.
        SentinelUiBuilder.nudgeStarted = isRoot
        // Converted from org.json to Gson through a string. Nothing is drawn when renderUi has not
        // yet set widgetRenderer.
        widgetRenderer?.invoke(JsonParser.parseString(widgets.toString()).asJsonArray, parent)
    }

    /** Clears the page: its views and the widgets still pending. */
    fun destroyKinesysNudge(experienceId: String) {
        DebugLogger.debugLog("KINESYS", "Clearing $experienceId")
        // Cancelling the handler's messages first stops a scheduled flush from calling onComplete
        // for the page being cleared.
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(componentList) {
            // The list is cleared under the lock, so enqueueTask and removePending always see the
            // list and flag in a matching state.
            componentList.clear()
            isAnimating = false
        }
        container?.removeAllViews()
    }

    /** Records the submitted state for the component as a Sentinel breadcrumb. */
    fun registerSentinelListener(context: Context, component: KinesysComponent, props: Any, isRoot: Boolean, index: HashMap<String, String>) {
        // The breadcrumb gets a copy of the local vars, so later changes to index do not alter it.
        CheckpointManager.addBreadcrumb(
            SentinelCategory.PAGEBUILDER, SentinelSubCategory.CAPTURE_COMP, "Submit ${component.id} root $isRoot", CheckPoint.Level.INFO, HashMap<String, Any>(index)
        )
    }

    /** Puts into keys the local vars ({{L.key}}) the component's props read. */
    fun registerSentinelListenerKinesys(context: Context, component: KinesysComponent, props: Any, isRoot: Boolean, keys: MutableMap<String, Pair<List<String>, Boolean>>) {
        // Example: props whose string form contains "{{ L.name }}" and "{{L.city}}" give ["name",
        // "city"] under the component's id, paired with isRoot. A key matches only if it has no
        // spaces and no closing brace.
        keys[component.id] = Pair(Regex("""\{\{\s*L\.([^}\s]+)\s*\}\}""").findAll(props.toString()).map { it.groupValues[1] }.toList(), isRoot)
        DebugLogger.debugLog("KINESYS", "State keys $keys")
    }

    /** Tells listeners on the channel (e.g. "nudge::<id>") the page's new local vars. */
    fun subscribeNudgeEvents(channel: String, indexMap: HashMap<String, String>) {
        // Listeners get a copy of the map with its values as of this call.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback(channel, HashMap<String, Any?>(indexMap)))
    }

    /** A container built from its template props, with its widgets, added to parent. */
    fun applyContainerProps(
        context: Context, root: JsonObject, template: JsonObject, componentProps: JSONObject, parent: ViewGroup, experienceId: String,
        isNudge: Boolean, properties: ContainerProperties, id: String, clickIndex: Int
    ) {
        // The container view gets no click listener. Its widgets render into its linear container
        // before it joins parent, and then its id leaves the pending list.
        val view = ContainerView2(context, ComponentPropsApplier.applyProps(properties, context, isNudge), parent, null, true)
        view.tag = "nudge_$id"
        root.getAsJsonArray("widgets")?.let { widgetRenderer?.invoke(it, view.linearContainer) }
        parent.addView(view)
        removePending(id)
    }

    /** The overlay's view: a container built from its template props, with its widgets. */
    fun applyOverlayContainerProps(
        context: Context, root: JsonObject, template: JsonObject, componentProps: JSONObject, experienceId: String, isNudge: Boolean,
        properties: ContainerProperties, id: String
    ): View {
        // A temporary FrameLayout serves as parent while the view is built. The view is returned
        // without being attached, for the overlay to show.
        val view = ContainerView2(context, ComponentPropsApplier.applyProps(properties, context, isNudge), FrameLayout(context), null, true)
        view.tag = "nudge_$id"
        root.getAsJsonArray("widgets")?.let { widgetRenderer?.invoke(it, view.linearContainer) }
        removePending(id)
        return view
    }

    companion object {
        /**
         * Merges each subtask's "comp_vars" string into every data row whose "id" equals the
         * subtask key, overwriting keys the row already has. Rows are changed in place, and a
         * comp_vars string that does not parse counts as empty. For a streak with exactly one row
         * whose comp_vars has "strk_count", that row is then replaced by strk_count copies
         * counting down. Example: strk_count 3 gives rows carrying 3, 2 and 1.
         */
        @JvmStatic
        fun addCompVarsToData(sdata: JSONArray?, subtasks: JSONObject?, isStreak: Boolean) {
            if (sdata == null || subtasks == null) {
                println("sdata or subtasks is null")
                return
            }
            // Every subtask is checked against every row, so duplicate row ids all receive the
            // vars.
            for (subtaskId in subtasks.keys()) {
                val subtask = subtasks.optJSONObject(subtaskId) ?: continue
                val compVarsString = subtask.optString("comp_vars", "{}")
                val compVars = try {
                    JSONObject(compVarsString)
                } catch (e: Exception) {
                    DebugLogger.errorLog(
                        "addCompVarsToData",
                        "Failed to parse comp_vars for subtask $subtaskId: ${e.message}", e
                    )
                    JSONObject()
                }
                DebugLogger.debugLog("addCompVarsToData", "Processing compVars for subtask $subtaskId: $compVars")
                for (i in 0 until sdata.length()) {
                    val sdataItem = sdata.optJSONObject(i)
                    if (sdataItem != null && sdataItem.optString("id") == subtaskId) {
                        DebugLogger.debugLog(
                            "addCompVarsToData",
                            "Found matching sdata item for id $subtaskId: $sdataItem"
                        )
                        if (compVars.length() > 0) {
                            for (key in compVars.keys()) {
                                val value = compVars.opt(key)
                                DebugLogger.debugLog("addCompVarsToData", "Adding compVar $key: $value to sdataItem")
                                sdataItem.put(key, value)
                            }
                        }
                        // Putting at the same index stores the same, already updated, object back.
                        sdata.put(i, sdataItem)
                        DebugLogger.debugLog("addCompVarsToData", "Updated sdata item: $sdataItem")
                    }
                }
            }
            DebugLogger.debugLog("addCompVarsToData", "Final sdata: $sdata")
            DebugLogger.debugLog("addCompVarsToData", "Final subtasks: $subtasks")

            // A single streak item is expanded into one item per remaining streak count
            if (isStreak && sdata.length() == 1) {
                val first = sdata.optJSONObject(0)
                if (first != null) {
                    val id = first.optString("id")
                    val subtask = subtasks.optJSONObject(id)
                    if (subtask != null) {
                        val compVarsString = subtask.optString("comp_vars", "{}")
                        val compVars = try {
                            JSONObject(compVarsString)
                        } catch (e: Exception) {
                            DebugLogger.errorLog(
                                "addCompVarsToData",
                                "Failed to parse comp_vars for subtask $id: ${e.message}", e
                            )
                            JSONObject()
                        }
                        if (compVars.has("strk_count")) {
                            // A non-numeric strk_count reads as 1. A count of 0 or below makes no
                            // copies, so sdata ends up empty.
                            val streakCount = compVars.optInt("strk_count", 1)
                            val streakItems = JSONArray()
                            for (i in 0 until streakCount) {
                                // Each copy is a new parse of the merged first row, so the copies
                                // share no nested objects.
                                val copy = JSONObject(first.toString())
                                copy.put("strk_count", streakCount - i)
                                streakItems.put(copy)
                            }
                            // The array is emptied in place, so callers holding this JSONArray see
                            // the expanded rows.
                            while (sdata.length() > 0) {
                                sdata.remove(0)
                            }
                            for (i in 0 until streakItems.length()) {
                                sdata.put(streakItems.getJSONObject(i))
                            }
                            DebugLogger.debugLog("checkasync", "Updated sdata with streak items: $sdata")
                        }
                    }
                }
            }
        }

        /**
         * Returns the state to render and, when the data source points at a fixed row, that row's index.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getTaskId(
            sdata: JSONArray?,
            subtasks: JSONObject?,
            index: Int?,
            currTask: Int?,
            stepJson: JsonObject,
            stateIndex: Int,
            isStreak: Boolean
        ): Pair<Int, Int?> {
            // taskIndex starts as currTask and state as 1; each source below may replace them.
            var taskIndex = currTask
            var state = 1
            // First source: the row at index, used when rows and subtasks exist and index is in
            // range. The state is its subtask entry's "state", or 1 when the entry or key is
            // missing.
            if (sdata != null && subtasks != null && index != null && index < sdata.length()) {
                val subtask = sdata.getJSONObject(index)
                DebugLogger.debugLog("current subtask details", subtask.toString() + "index " + index)
                val id = subtask.getString("id")
                if (id != null) {
                    val details = getJsonObject(id, subtasks)
                    if (details != null) {
                        state = getInt("state", details) ?: 1
                    }
                }
            }
            // Second source: the row at currTask, whose state, when present, overrides the first.
            // Example: a state of 2 from the index row and 5 from the currTask row gives 5.
            if (currTask != null) {
                val current = sdata?.getJSONObject(currTask)
                val currentId = current?.getString("id")
                val details = if (currentId != null && subtasks != null) getJsonObject(currentId, subtasks) else null
                val currentState = if (details != null) getInt("state", details) else null
                if (currentState != null) {
                    state = currentState
                }
            }

            // The template must have props. The first parsed dataSource item of type "D" with a
            // numeric value fixes both the row and the state. Example: value "2" with row 2's
            // subtask state 4 gives (4, 2); a missing state gives (1, 2).
            val dataSourceElement = stepJson.getAsJsonObject("props").get("dataSource")
            val dataSource = dataSourceElement?.asString
            DebugLogger.debugLog("Data Source", dataSource.toString())
            val source: DataSourceItem? = if (dataSource != null) {
                TemplateResolver.parseDataSource(dataSource).firstOrNull()
            } else {
                null
            }

            val resolvedState: Int
            // A "D" value that is not a number keeps the state found above and the incoming
            // taskIndex.
            if (source != null && source.type == "D") {
                val value = source.value!!
                if (value.toIntOrNull() != null) {
                    taskIndex = value.toInt()
                    val row = sdata?.getJSONObject(value.toInt())
                    DebugLogger.debugLog("current subtask details", "${row}index $index")
                    val rowId = row?.getString("id")
                    var rowState: Int? = null
                    if (rowId != null && subtasks != null) {
                        val details = getJsonObject(rowId, subtasks)
                        if (details != null) {
                            rowState = getInt("state", details)
                        }
                    }
                    resolvedState = rowState ?: 1
                } else {
                    resolvedState = state
                }
            } else {
                resolvedState = state
            }
            // For streaks, stateIndex replaces the state, but taskIndex is kept. Example: isStreak
            // true with stateIndex 3 and fixed row 2 gives (3, 2).
            val finalState = if (!isStreak) resolvedState else stateIndex
            return Pair(finalState, taskIndex)
        }

        /**
         * Wires a grid. It sets a TouchHandler on parent with the grid's data, batch size, span
         * and start row, then lays out the first batch from state.currentIndex.
         */
        @JvmStatic
        fun setupTouchAndLayout(
            builder: KinesysUiBuilder,
            flag: Boolean,
            componentRoot: ContainerComponent,
            attributes: HashMap<String, String>,
            textIndex: Int?,
            nInteractions: JSONObject?,
            vars: JSONObject?,
            component: ContainerComponent,
            parent: ViewGroup,
            state: ComponentState,
            user: JSONObject?,
            context: Context,
            json: JSONObject?,
            index: Int?,
            callback: AnyClick,
            callback2: AnyClick,
            callback3: AnyClick,
            callback4: AnyClick,
            callback5: AnyClick,
            callback6: AnyClick,
            extraInitiated: Boolean = false,
            cellSpacing: Int? = null,
            startIndexFound: Int? = null

        ) {
            DebugLogger.debugLog("override_sIndex",startIndexFound.toString())
            val hardcodedSpacing = 10
            // Batch size, padded by the span so the last row is filled
            val centerChain = if (cellSpacing != null && cellSpacing != 0) {
                // Example: span 3 gives 10 % 3 = 1, an adjustment of 2 and a batch of 12; span 4
                // also gives 12. Span 5 divides 10 evenly yet still adds 5, giving 15; span 20
                // gives 20. A null or 0 span keeps 10.
                val remainder = hardcodedSpacing % cellSpacing
                val adjustment = cellSpacing - remainder
                hardcodedSpacing + adjustment
            } else {
                hardcodedSpacing
            }
            // The touch handler gets the same data, batch size, span and start row as the layout
            // below.
            parent.setOnTouchListener(
                TouchHandler(
                    view =  parent,
                    state = state,
                    builder = builder,
                    flag = flag,
                    componentRoot = componentRoot,
                    attributes = attributes,
                    textIndex = textIndex,
                    nInteractions = nInteractions,
                    vars = vars,
                    component = component,
                    user = user,
                    context = context,
                    json = json,
                    visibleItems = centerChain,
                    baseIndex = index,
                    callback = callback,
                    callback2 = callback2,
                    callback3 = callback3,
                    callback4 = callback4,
                    callback5 = callback5,
                    callback6 = callback6,
                    fixedRange = null,
                    externalInitiated = extraInitiated,
                    span = cellSpacing,
                    startingIndex = startIndexFound
                )
            )
            // The first batch starts at state.currentIndex, which is 0 for a new state; no seventh
            // callback is passed.
            builder.layoutGridItems(
                flag,
                attributes,
                state.currentIndex,
                nInteractions,
                vars,
                component,
                state,
                user,
                context,
                json,
                centerChain,
                index,
                callback,
                callback2,
                callback3,
                callback4,
                callback5,
                callback6,
                null,
                extraInitiated,
                cellSpacing,
                component.props.orientation,
                startIndexFound


            )
        }

        /**
         * Reports a text click. In order, it tracks fwi as the interaction, runs the custom
         * functions, handles vars as events, fills the report fields and registers secondary
         * clicks, then dispatches NUDGE_COMPONENT_CTA_CLICK. textClickHandler runs only when
         * payload, the onClicks object, is non-null.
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
            // Click type and target go in before the tracking calls; the campaign and widget
            // fields are added afterwards.
            val metaData = HashMap<String,Any?>()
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
            val propsObj = updatedjsonObject.getAsJsonObject("props")
            val widgetName = propsObj?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.get("id")?.asString ?: ""
            metaData["CAMPAIGN_ID"] = taskId
            metaData["CAMPAIGN_NAME"] = taskName
            metaData["DISPLAY_ID"] = rootId
            metaData["DISPLAY_NAME"] = rootName
            metaData["WIDGET_NAME"] = widgetName
            metaData["WIDGET_ID"] = widgetId

            // Secondary clicks run before the report is dispatched.
            val clicksArray = getJsonObject("props", JSONObject(updatedjsonObject.toString()))?.let { getJsonArray("clicks", it) }
            clicksArray?.let {
                handler.addSecondaryClicks(it, taskId, rootId)
            }

            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name,metaData))
            payload?.let {
                textClickHandler.invoke(comp.id, type, target.toString(), index1, comp.props.closeRoot)
            }
        }

        /**
         * Reports a container click. In order, it handles the events, runs the custom functions,
         * registers secondary clicks, tracks the fwi interaction and dispatches the report.
         * containerClickHandler runs only when payload is non-null.
         */
        internal fun handleContainerClick(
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
            val metaData = HashMap<String, Any?>()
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
         * Reports a swipe. In order, it tracks the interaction, runs the functions, registers
         * secondary clicks, handles the events and dispatches the report. swipeClickHandler then
         * always runs, even without onClicks.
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

            val metaData = HashMap<String,Any?>()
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
         * Reports a button click. In order, it handles the events, runs the functions, registers
         * secondary clicks, tracks the interaction and dispatches the report. buttonClickHandler
         * runs only when payload is non-null.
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

            val metaData = HashMap<String,Any?>()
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
         * Runs 100 ms after the first enqueueTask of a batch. If ids are still pending, it calls
         * onComplete without waiting for them. Either way it clears isAnimating, after which
         * removePending no longer calls onComplete for this batch.
         */
        private fun flushQueue(handler: KinesysUiBuilder) {
            synchronized(handler.componentList) {
            if (handler.componentList.isNotEmpty()) {
                handler.onComplete?.invoke()
            }
            handler.isAnimating = false
            }
        }
        /**
         * Merges comp_vars into the rows without the streak expansion.
         */
        private fun enqueue(handler: KinesysUiBuilder, arrayJson: JSONArray, position: JSONObject) {
            addCompVarsToData(arrayJson, position, false)
        }

        /**
         * Same steps as handleTextClick, except that secondary clicks register after the report
         * fields are filled. textClickHandler runs only when payload is non-null.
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
            val metaData = HashMap<String,Any?>()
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
            containerClickHandler: Function5<String, String, String?, Int, Boolean, Unit>,
            component: ContainerComponent,
            componentIndex: Int,
            view: View
        ) {
            // Click type and target go in first; campaign and widget fields follow once the
            // actions have run.
            val map = HashMap<String, Any?>()
            map["CLICK_TYPE"] = type
            map["TARGET"] = target.element.toString()
            // The onClick JSON runs through ClickActionHandler before the custom functions named
            // in funcs.
            if (onClickJson != null) {
                ClickActionHandler.handleClickJson(taskId, onClickJson)
            }
            ClickActionHandler.executeFunctions(taskId, customData, funcs.element)
            val propsJson = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicks = if (propsJson != null) getJsonArray("clicks", propsJson) else null
            if (clicks != null) {
                owner.addSecondaryClicks(clicks, taskId, rootId)
            }
            DebugLogger.debugLog("InteractionViews", interactionViews.toString())
            // actionProps is passed before analyticsJson here, the reverse of the ClickTracker
            // calls elsewhere.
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
            // The container callback runs only when containerJson is non-null; the target is
            // passed from its holder.
            if (containerJson != null) {
                containerClickHandler.invoke(
                    component.id, type, target.element, componentIndex,
                    component.props.closeRoot
                )
            }
        }

        /**
         * Reports a click through ClickTracker. In order, it tracks the campaign object, tracks
         * custom data with funcs, registers secondary clicks, tracks the interaction and
         * dispatches NUDGE_COMPONENT_CTA_CLICK. It then calls containerClickHandler with the
         * component's id and closeRoot when backComp is non-null.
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
            // The report starts with click type and target; the campaign and widget fields are
            // added after tracking.
            val extraData = HashMap<String, Any?>()
            extraData["CLICK_TYPE"] = type
            extraData["TARGET"] = target.element.toString()

            if (interactionObJ != null) {
            ClickTracker.trackCampaign(taskId,interactionObJ)
            }
            val pageIdC = index.element

            ClickTracker.trackCustomData(taskId, customData,funcs.element)

            val props = getJsonObject("props", JSONObject(updatedjsonObject.element.toString()))
            val clicksData = if (props != null) getJsonArray("clicks", props) else null

            if (clicksData != null) {
                builder.addSecondaryClicks(clicksData, taskId, rootId)
            }

            DebugLogger.debugLog("InteractionViews", interactionViews.toString())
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

            val compName =
                updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val compId = updatedjsonObject.element["id"]?.asString ?: ""
            extraData["CAMPAIGN_ID"] = taskId
            extraData["CAMPAIGN_NAME"] = taskName
            extraData["DISPLAY_ID"] = rootId
            extraData["DISPLAY_NAME"] = rootName
            extraData["WIDGET_NAME"] = compName
            extraData["WIDGET_ID"] = compId
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, extraData))

            // Without backComp the click is only tracked and reported, and no callback runs.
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
