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
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds text, progress bar and share components from their JSON definitions and posts the views
 * onto a flex container. Each update function receives this instance.
 */
class KinesysUiBuilder {

    @JvmField
    var valueMap: HashMap<String, String> = HashMap()

    @JvmField
    var stringValue: String? = null

    @JvmField
    var jsonArray: JSONArray? = null

    /**
     * Resolves the text component's templates for its subtask and outer index, reads its onClicks
     * settings, and posts the view onto flexBoxView.
     */
    fun showText(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String?,
        idPrefix: String?,
        idSuffix: String?,
        key: String?,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>?,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: (id: String?, type: String?, functionName: String?, targetScreenId: String?, styles: JSONObject?) -> Unit,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            // Returns the subtask index used for "pr_" resolution and, possibly null, the outer
            // index used for template lookups.
            val (subtaskIndexPr, resolvedOuterIndex) = resolveSubtaskIndex(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            // Falls back to the caller's subtaskIndex when no outer index could be resolved. Both
            // can still be null.
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

            // Index 1 uses the template as written. Any other index first rewrites the "pr_"
            // placeholders for that index, for example "pr_3" when the index is 3. This must
            // happen before the general template pass below.
            var flabSimpleUi = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex",)

            // The second pass runs on the output of the first, so values substituted for the "pr_"
            // index can themselves be templates and get filled here.
            flabSimpleUi = TemplateResolver.resolve(templateValue, flabSimpleUi, effectiveOuterIndex, subtasks, styles, state, vars)



            // The custom deserializer must be registered here, otherwise TextProperties would be
            // filled by Gson's default reflection.
            val gson = GsonBuilder().registerTypeAdapter(
                TextProperties::class.java, TextPropertiesDeserializer()
            ).create()

            val textUiComponent = gson.fromJson(flabSimpleUi, TextComponent::class.java)

            // The task is queued before the view work is launched, so it stays queued even if a
            // later step throws.
            enqueueTask(textUiComponent.id)

            // The Gson tree is copied into an org.json object because the
            // getJsonObject/getString/getInt helpers read JSONObject.
            val processedJsonObject = JSONObject(flabSimpleUi.toString())
            val propsObject = getJsonObject("props", processedJsonObject)

            val onClicksObject = propsObject?.let { getJsonObject("onClicks", it) }

            val varsJsonObject = onClicksObject?.let { getJsonObject("vars", it) }

            var ctaFunction = onClicksObject?.let { getString("function", it) }

            val fwiJsonObject = onClicksObject?.let { getJsonObject("fwi", it) }

            // A null fwi object logs the text "null" here. Kotlin's toString on a nullable value
            // does not throw.
            DebugLogger.debugLog("InteractionViews",fwiJsonObject.toString())
            val ctaType = onClicksObject?.let { getInt("type", it) }
            // A missing onClicks object, a missing type, or any value outside 1..11 maps to
            // "UNKNOWN".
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
            // A missing target becomes "", so the resolver always receives a string.
            var ctaTarget =  onClicksObject?.let { getString("target", it) } ?: ""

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

            // The lambda reads ctaTarget when the view is clicked, not when it is built. Any later
            // reassignment of ctaTarget would change what a click sends.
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
                    flabSimpleUi,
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

            // Props are applied on the calling thread before the view update is posted to the main
            // thread.
            ComponentPropsApplier.apply(textUiComponent.props,mContext, isTriggerForeground)



            // This is launched, not awaited, so showText returns before the view exists. An
            // exception thrown inside this block is not caught by the surrounding try/catch.
            CoroutineScope(Dispatchers.Main).launch {
                TextUpdate(
                    mContext,
                    textUiComponent,
                    flexBoxView,
                    this@KinesysUiBuilder,
                    onClicksObject
                )
            }
        } catch (e: Exception) {
            // Any failure while building is logged and swallowed, so the component is simply not
            // shown.
            DebugLogger.errorLog(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Text Ui ")
                )
            )
        }
    }

    /**
     * Same flow as showText, but the progress bar is deserialized as a ContainerComponent.
     */
    fun showProgressBar(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String?,
        idPrefix: String?,
        idSuffix: String?,
        key: String?,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>?,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: (id: String?, type: String?, functionName: String?, targetScreenId: String?, styles: JSONObject?) -> Unit,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            val (subtaskIndexPr, resolvedOuterIndex) = resolveSubtaskIndex(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

             DebugLogger.debugLog("Progressbar","Progressbar added")
            var flabSimpleUi = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex")

            flabSimpleUi = TemplateResolver.resolve(templateValue, flabSimpleUi, effectiveOuterIndex, subtasks, styles, state, vars)




            // The container deserializer is registered here because a progress bar is read as a
            // ContainerComponent.
            val gson = GsonBuilder().registerTypeAdapter(
                ContainerProperties::class.java, ContainerPropertiesDeserializer()
            ).create()


            val pb = gson.fromJson(flabSimpleUi, ContainerComponent::class.java)

            enqueueTask(pb.id)
            val processedJsonObject = JSONObject(flabSimpleUi.toString())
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

            val ctaclickListener = View.OnClickListener {
                dispatchCtaClickFromUpdate(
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
                    flabSimpleUi,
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
                // Unlike the text update, this receives the template context so it can resolve
                // further values while drawing.
                ProgressBarUpdate(
                    mContext,
                    pb,
                    this@KinesysUiBuilder,
                    flexBoxView,
                    templateValue,
                    effectiveOuterIndex,
                    subtasks,
                    styles,
                    state
                )
            }

        } catch (e: Exception) {
            DebugLogger.errorLog(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Progress Bar ")
                )
            )
        }
    }

    /**
     * Share components are read as images. The asset and shareText are resolved separately, and
     * the click listener is handed to the view.
     */
    fun showShare(
        jsonObject: JsonObject,
        subtasks: JSONArray?,
        context: JSONObject?,
        subtaskIndex: Int?,
        outerIndex: Int?,
        isNestedIteration: Boolean,
        id: Int,
        templateValue: String?,
        idPrefix: String?,
        idSuffix: String?,
        key: String?,
        styles: JSONObject?,
        state: JSONObject?,
        vars: HashMap<String, String>?,
        mContext: Context,
        flexBoxView: ViewGroup,
        executeFunction: (id: String?, type: String?, functionName: String?, targetScreenId: String?, styles: JSONObject?) -> Unit,
        isTriggerForeground: Boolean,
        filteredDisplayCount: Int
    ) {
        try {

            val (subtaskIndexPr, resolvedOuterIndex) = resolveSubtaskIndex(subtasks, context, subtaskIndex, outerIndex, jsonObject, id , isNestedIteration)

            val effectiveSubtaskIndex = subtaskIndexPr
            val effectiveOuterIndex = resolvedOuterIndex ?: subtaskIndex

            var flabSimpleUi = if (effectiveSubtaskIndex == 1) jsonObject else TemplateResolver.resolve(jsonObject, "pr_$effectiveSubtaskIndex")

            DebugLogger.debugLog(
                "SHB SHARE JSON",
                flabSimpleUi.toString()
            )

            flabSimpleUi = TemplateResolver.resolve(templateValue, flabSimpleUi, effectiveOuterIndex, subtasks, styles, state, vars)

            var ctaup: String?
            var ctaIdup: String?

            val gson = GsonBuilder().registerTypeAdapter(
                ImageProperties::class.java, ImagePropertiesDeserializer()
            ).create()

            // The asset is resolved on its own, and without local vars, unlike the click target.
            // Missing props or a missing asset gives ("", "").
            val flabui = if (flabSimpleUi.getAsJsonObject("props")!=null && flabSimpleUi.getAsJsonObject("props")?.get("asset")!=null){
                val asset = flabSimpleUi.getAsJsonObject("props").get("asset").asString
                val (ctaupT, ctaIdupT) = TemplateResolver.resolve(templateValue, asset, effectiveOuterIndex, subtasks, styles, state)
                Pair(ctaupT, ctaIdupT)
            } else {Pair("", "")}
            ctaup = flabui.first
            ctaIdup = flabui.second

            val shb = gson.fromJson(flabSimpleUi, ImageComponent::class.java)

            enqueueTask(shb.id)

            if (jsonObject.getAsJsonObject("props").get("asset").isJsonNull) {
                shb.props.asset = ""
            } // set empty string if asset is JSON null in the source object

            // shareText follows the same rule: it is resolved when present, otherwise it becomes
            // "".
            val (shareTextUp, shareTextidUp) =
                if (flabSimpleUi.getAsJsonObject("props") != null && flabSimpleUi.getAsJsonObject("props")?.get(
                        "shareText"
                    ) != null
                ) {
                    val shareText =
                        flabSimpleUi.getAsJsonObject("props").get("shareText").asString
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

            // This always overwrites the deserialized shareText, so a share without shareText
            // carries "" rather than null.
            shb.props.shareText = shareTextUp
            val processedJsonObject = JSONObject(flabSimpleUi.toString())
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

            val ctaclickListener = View.OnClickListener {
                handleImageClick(
                    type,
                    ctaTarget,
                    flabSimpleUi,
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
                    shb,
                    filteredDisplayCount,
                    mContext,
                    it
                )
            }
            // When props or asset were absent, ctaup is "" and the asset ends up empty.
            if (ctaup != null) {
                shb.props.asset = ctaup
            }

            ComponentPropsApplier.apply(shb.props,mContext, isTriggerForeground)

            CoroutineScope(Dispatchers.Main).launch{
                // Only the share update receives the click listener, so tapping the view runs
                // handleImageClick with the resolved target.
                ShareUpdate(
                    context = mContext,
                    kinesysComponent = shb,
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
                )
            )
        }
    }

}
