package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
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

// Builds scroll and select containers from their JSON, together with their click
// handlers, the slide-in animation and the tracking of pending components.
class KinesysUiBuilder(
    var onComplete: () -> Unit
) {
    var isAnimating = false
    var attributes = HashMap<String, String>()
    var currentContainerId: String? = null
    var activeId: String? = null
    var jsonArray: JSONArray? = null
    var componentJson: JSONObject? = null
    /**
     * Ids of components still pending. removePending shrinks it and signals completion when it
     * becomes empty.
     */
    val componentList = ArrayList<String>()
    /**
     * Bound to the main looper. removePending clears everything posted to it.
     */
    val mainHandler = Handler(Looper.getMainLooper())



    /**
     * Completion fires only when the list becomes empty while isAnimating is true.
     * ArrayList.remove drops just the first match, so an id registered twice must be removed
     * twice. An unknown id still runs the empty check.
     */
    fun removePending(id: String) {
        componentList.remove(id)
        if (componentList.isEmpty()) {
            if (isAnimating) {
                // Passing null removes every callback and message posted to this handler, so any
                // delayed work queued on mainHandler is dropped once the last pending component
                // finishes during an animation.
                mainHandler.removeCallbacksAndMessages(null)
                onComplete()
                // The flag is cleared after onComplete runs, so onComplete still sees isAnimating
                // as true. A later empty list does not fire completion again until isAnimating is
                // set back.
                isAnimating = false
            }
        }
    }




    /**
     * The branches compare by equality with Int constants, so a Long or Double such as 4L matches
     * none of them. Null or any other value gives a zero-distance translation. For example, with a
     * width of 300, code 4 starts at x = -300 and ends at 0.
     */
    fun createSlideAnimation(from: Any?, container: ViewGroup): TranslateAnimation {
        return when (from) {
            // Distances come from the container's current size, so a container not yet laid out
            // has width and height 0 and does not move.
            4 -> TranslateAnimation(-container.width.toFloat(), 0f, 0f, 0f) // from left
            3 -> TranslateAnimation(container.width.toFloat(), 0f, 0f, 0f)  // from right
            2 -> TranslateAnimation(0f, 0f, -container.height.toFloat(), 0f) // from top
            1 -> TranslateAnimation(0f, 0f, container.height.toFloat(), 0f)  // from bottom
            else -> TranslateAnimation(0f, 0f, 0f, 0f) // no animation
        }.apply {
            // The slide runs for 1000 ms, and fillAfter keeps the end position after it finishes.
            duration = 1000
            fillAfter = true
        }
    }

    fun renderScroll(
        componentJson: JsonObject,
        interactionArray: JSONArray,
        itemObject: JSONObject,
        currentItemIndex: Int?,
        currentArrayIndex: Int?,
        isInnerData: Boolean,
        nestedDepth: Int,
        nudgeId: String,
        transactionId: String,
        streamKey: String,
        platformId: String,
        context: JSONObject,
        variables: JSONObject,
        contextData: HashMap<*,*>,
        activity: Context,
        parentLayout: ViewGroup,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onToggleButton: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onVisibility: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onUpdateClaim: (String, Boolean?, JSONObject?, JSONObject?, HashMap<*, *>) -> Unit,
        onUpdateVars: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFunction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onStreakRepair: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: () -> Unit,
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


            // getIndex returns the variant number and an optional index. The index falls back to
            // currentItemIndex when getIndex gives none.
            val (currentObjectIndexValue, result) = getIndex(
                interactionArray,
                itemObject,
                currentItemIndex,
                currentArrayIndex,
                componentJson,
                nestedDepth,
                isInnerData
            )

            val index = if (result==null) currentItemIndex else result

            // Any variant other than 1 is resolved under the key "pr_<n>", so 2 becomes "pr_2".
            // Variant 1 keeps the JSON as given.
            var jsonObject = if (currentObjectIndexValue != 1) {
                val custom = "pr_${currentObjectIndexValue}"
                TemplateResolver.resolve(jsonObj, custom)
            } else jsonObj

            // This runs on the output of the variant step, so values are filled into the selected
            // variant.
            jsonObject = TemplateResolver.resolve(
                nudgeId,
                jsonObject,
                index,
                interactionArray,
                context,
                variables,
                contextData
            )
            // The custom deserializer is registered so ContainerProperties inside the component is
            // read by it. A new Gson instance is built on every call.
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                ).create()

            val containerComponent =
                gson.fromJson(jsonObject, ContainerComponent::class.java)
            // The id is registered before the UI work is launched.
            registerComponent(containerComponent.id)

                // The helpers take org.json objects, so the Gson tree is converted through its
                // string form.
                val propsJson = getJsonObject("props", JSONObject(jsonObject.toString()))
                val onClicks = propsJson?.let { getJsonObject("onClicks", it) }
                val vars = onClicks?.let { getJsonObject("vars", it) }
                val function = onClicks?.let { getString("function", it) }
                val fwi = onClicks?.let { getJsonObject("fwi", it) }
                DebugLogger.debugLog("InteractionViews", fwi.toString())
                // A missing onClicks, a missing type or an unmapped code all give "UNKNOWN".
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
                // A missing target becomes an empty string before it is resolved.
                val target = onClicks?.let { getString("target", it) } ?: ""
                val (newTarget, _) = TemplateResolver.resolve(
                    nudgeId, target, index, interactionArray, context, variables, contextData
                )

                // No listener when the component defines no onClicks
                val handlerClick: View.OnClickListener? = onClicks?.let {
                    // Inside this lambda, `this` is the builder and `it` is the onClicks object.
                    View.OnClickListener { view ->

                        handleContainerClick(
                            type,
                            newTarget as String,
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


                // Props are applied before the UI coroutine is launched.
                ComponentPropsApplier.apply(
                    containerComponent.props,
                    activity,
                    isNudgeAnimation)



                // Building the UI is posted to the Main dispatcher, so this method returns before
                // the view exists. Exceptions thrown inside renderScrollUi are not caught by the
                // surrounding catch.
                CoroutineScope(Dispatchers.Main).launch {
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
            // Failures are logged and not rethrown, so nothing is rendered for this scroll. The id
            // may already be registered by then.
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e,
                TextBuilders.startBuilder("ScrollContainer Ui ")
            ))

        }
    }



    fun renderSelect(
        componentData: JsonObject,
        interactionArray: JSONArray?,
        itemObject: JSONObject,
        currentItemIndex: Int?,
        currentArrayIndex: Int?,
        isInnerData: Boolean,
        nestedDepth: Int,
        nudgeId: String,
        transactionId: String,
        streamKey: String,
        platformId: String,
        context: JSONObject,
        variables: JSONObject,
        contextData: HashMap<*,*>,
        activity: Context,
        parentContainer: ViewGroup,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onToggleButton: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onVisibility: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onUpdateClaim: (String, Boolean?, JSONObject?, JSONObject?, HashMap<*, *>) -> Unit,
        onUpdateVars: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFunction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onStreakRepair: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: () -> Unit,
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


            val (currentObjectIndexValue, result) = getIndex(
                interactionArray,
                itemObject,
                currentItemIndex,
                currentArrayIndex,
                componentData,
                nestedDepth,
                isInnerData
            )

            val index = if (result==null) currentItemIndex else result

            // Same variant selection as in renderScroll, under the "pr_<n>" key.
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

            // Only the first authored item is used, as the template for every rebuilt item. An
            // empty items array makes get(0) throw, which ends in the catch below.
            val itemObj = jsonObject1.getAsJsonObject("props")?.getAsJsonArray("items")?.get(
                0
            )
            // When there is no first item, or it is not an object, the authored items are left
            // unchanged.
            if (itemObj == null || !(itemObj.isJsonObject)) {
            } else {
                // 1. Dive into props

                // 2. Grab the dataSource node
                val dataSourceElement = jsonObject1.getAsJsonObject("props")?.get("dataSource")
                // asString throws when dataSource is an object, array or JSON null. That also ends
                // in the catch.
                val dataSource = dataSourceElement?.asString

                if (dataSource != null) {
                // 3. Check if it's the exact string "tasks"
                if ("tasks" == dataSource) {
                    val itemsArray = JsonArray()
                    if (interactionArray != null && interactionArray.length() > 0) {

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

                    // 4. Put the rebuilt items array into props
                    jsonObject1.getAsJsonObject("props")
                        ?.add("items", itemsArray)

                } else if ("static" != dataSource) {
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
                        DebugLogger.debugLog("Select","API Data Source $itemsArray")
                    }

                    // 4. Put the rebuilt items array into props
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

            val containerComponent = gson.fromJson(
                jsonObject1,
                ContainerComponent::class.java
            )

            // Registered before the UI work is launched, as in renderScroll.
            registerComponent(containerComponent.id)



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

                // Unlike renderScroll, a handler is built even when onClicks is null, and onClicks
                // is passed in as it is.
                val handlerClick: ((View) -> Unit) = SelectClickHandler(
                    type,
                    newTarget as String,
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


                // Props are applied before the UI coroutine is launched.
                ComponentPropsApplier.apply(
                    containerComponent.props,
                    activity,
                    isNudgeAnimation)

                // Runs on the Main dispatcher after this method returns. Errors inside
                // renderSelectUi bypass the catch.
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
            // Failures are logged and not rethrown, so nothing is rendered for this select.
            DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e,
                TextBuilders.startBuilder("Container Ui ")
            ))

        }
    }

}
