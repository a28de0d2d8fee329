package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ComponentState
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
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds views from JSON templates. Each render method resolves the template, parses it with Gson,
 * reads onClicks through org.json, then attaches views in a coroutine on the main thread.
 */
class KinesysUiBuilder {

    lateinit var container: ViewGroup

    @JvmField
    var attributes = hashMapOf<String, String>()

    @JvmField
    var activeId: String? = null

    /**
     * Inside the method, span and startIndex are locals that shadow the parameters. They hold the
     * defaulted span and the effective start.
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
        callback: (
            String,
            String?,
            String,
            JsonObject?,
            JsonObject?
        ) -> Unit,
        callback2: (data: String?, props: JsonObject?, widgetType: String?, interactionViews: JsonObject?, variables: JSONObject?) -> Unit,
        callback3: (
            data: String?,
            id: String,
            eventName: String,
            props: JsonObject?,
            additionalFields: JsonObject?
        ) -> Unit,
        callback4: Function5<*, *, *, *, *, *>,
        callback5: Function5<*, *, *, *, *, *>,
        callback6: Function5<*, *, *, *, *, *>,
        callback7: ((notifications: String, actionsHolders: UiViewsActionsHolder?, node: String, buttonLabel: String, id: JsonObject?, dynamicFunction: JsonObject?) -> Unit)?,
        externalInitiated: Boolean,
        span: Int?,
        orientation: String?,
        startingIndex: Int?
    ) {
        // With no user or no "users" array nothing renders, and currentIndex is left unchanged.
        val list = user?.let { getJsonArray("users", it) }
        list ?: return
        if (startIndex < list.length()) {
            // A missing span means one item per row. A span of 0 turns row grouping off through
            // the check below, as does externalInitiated being false.
            val span = span ?: 1
            val firstIndex = startingIndex ?: 0
            // A start of 0 means the first batch, which begins at startingIndex. Later batches
            // pass state.currentIndex and use it as given. The bounds check above used the
            // original value, so a startingIndex at or past the end gives an empty loop that still
            // sets currentIndex to the list length.
            val startIndex = if(startIndex == 0 ){ firstIndex} else{ startIndex }

            // For example, with visibleItems 12 and 30 users, calls render 0..11, then 12..23,
            // then 24..29.
            val endIndex = minOf(startIndex + visibleItems, list.length())
            DebugLogger.debugLog("startIndex",startIndex.toString())
            DebugLogger.debugLog("endIndex",endIndex.toString())
            // A fresh batch writes into the linear container until its first row break. Since
            // batches begin at firstIndex plus multiples of span, a break normally comes at once,
            // and no row is left half-filled between calls.
            var rowContainer: ViewGroup = state.linearContainer
             for (index in startIndex until endIndex) {
                 // Every `span` items start a new row (vertical grid) or column (horizontal grid)
                 if (externalInitiated && (span != 0) && ((index - firstIndex)%span == 0)) {
                     DebugLogger.debugLog("span",index.toString())
                     val row: LinearLayout
                     val rowParams: LinearLayout.LayoutParams
                     // "vertical" stacks full-width horizontal rows. Any other value, including
                     // null, places vertical columns side by side.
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
                 val taskObject = list.getJsonObjectAt(index)
                 // A missing item or a missing status both count as status 1.
                 val taskOfferState = if (taskObject != null) {
                     val taskOfferState1 = getInt("status", taskObject)
                     DebugLogger.debugLog("userState",taskOfferState1.toString())
                     taskOfferState1 ?: 1
                 } else {
                     1
                 }
                 DebugLogger.debugLog("GridWidgets",component.widgets.toString())
                 // Items go into the current row, or into the linear container when no row has
                 // been started. A null is passed in callback7's position.
                 renderWidgets(bindJSONArrays, false, attributes, index, list.length(), widget, vars,component.widgets, json, {},context,rowContainer, user,callback,callback2,callback3,callback4,callback5,callback6,callback7, baseIndex,true, taskOfferState, false)

             }

            // This line is reached only when the start was in range. Once currentIndex reaches the
            // list length, further calls do nothing.
            state.currentIndex = endIndex
        }
    }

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
        callback: (String,String?,String,JsonObject?, JsonObject?) -> Unit,
        usedInSHB: Boolean,
        centerChain: Int,
    )
    {
        try {
            DebugLogger.debugLog("Button","Button Called")
            val(textIndex, nTaskIndex) = resolveSubtaskIndex(array, widget, taskOfferId, taskIndex, componentRoot, sourceIndex, indexAsParameter)
            val index = nTaskIndex ?: taskOfferId
            // Variant 1 is the root object itself. Any other index reads the nested "pr_<n>"
            // object.
            val dataObject = if (textIndex == 1) componentRoot else {
                TemplateResolver.getJsonObject(componentRoot, "pr_$textIndex")
            }
            val data = TemplateResolver.resolve(variableKey,dataObject,index,array,compVars,user, attributes).also { DebugLogger.debugLog("SHB BUTTON JSON",it.toString()) }
            val gson = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
            // TextProperties go through TextPropertiesDeserializer, and the rest uses Gson
            // defaults. Malformed data throws here and is caught below.
            val component = gson.fromJson(data, TextComponent::class.java)

            // The id is enqueued before any view exists, so it stays enqueued even if a later step
            // throws.
            enqueueTask(component.id)

            // The resolved data is parsed again with org.json so the onClicks block can be read
            // with the utility getters.
            val propertyObject = getJsonObject("props", JSONObject(data.toString()))
            val onClicksObject = propertyObject?.let { getJsonObject("onClicks", it) }
            val onClicksVars = onClicksObject?.let { getJsonObject("vars", it) }
            val function = onClicksObject?.let { getString("function", it) }
            val interactionViews =
                onClicksObject?.let { getJsonObject("fwi", it) }
            DebugLogger.debugLog("InteractionViews",interactionViews.toString())
            val type = onClicksObject?.let { getInt("type", it) }
            // A missing or unlisted type maps to "UNKNOWN".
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
            // A missing target becomes an empty string before template resolution.
            val target = onClicksObject?.let { getString("target", it) } ?: ""

            val(resolvedText,Clicks) = TemplateResolver.resolve(variableKey, target,index,array,compVars,user, attributes)
            // The listener captures values resolved at render time, not at click time. It is
            // created even when there is no onClicks block.
            val onClicksListener = View.OnClickListener{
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

            // Rendering runs in a new coroutine on the main thread, and this method returns before
            // the button is attached. Exceptions thrown inside the coroutine are not caught by
            // this try block.
            CoroutineScope(Dispatchers.Main).launch {
                ClickRenderer(context,onClicksListener, parent ,this@KinesysUiBuilder, component, null, onClicksObject)
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed. A failure before the launch leaves parent without
            // this button.
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("Button Ui ")
                )
            )
        }
    }

    companion object{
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
            callback: (
                String,
                String?,
                String,
                JsonObject?,
                JsonObject?
            ) -> Unit,
            callback2: (data: String?, props: JsonObject?, widgetType: String?, interactionViews: JsonObject?, variables: JSONObject?) -> Unit,
            callback3: (
                data: String?,
                id: String,
                eventName: String,
                props: JsonObject?,
                additionalFields: JsonObject?
            ) -> Unit,
            callback4: Function5<*, *, *, *, *, *>,
            callback5: Function5<*, *, *, *, *, *>,
            callback6: Function5<*, *, *, *, *, *>,
            extraInitiated: Boolean = false,
            cellSpacing: Int? = null,
            startIndexFound: Int? = null

        ) {
            DebugLogger.debugLog("override_sIndex",startIndexFound.toString())
            val hardcodedSpacing = 10
            // Batch size, padded by the span so the last row is filled
            val centerChain = if (cellSpacing != null && cellSpacing != 0) {
                // Rounds 10 up to the next multiple of cellSpacing above it: 3 gives 12, 4 gives
                // 12, 12 gives 12. An exact divisor still adds a full step, so 5 gives 15. Because
                // each batch is a multiple of span, every later batch starts on a row boundary.
                val remainder = hardcodedSpacing % cellSpacing
                val adjustment = cellSpacing - remainder
                hardcodedSpacing + adjustment
            } else {
                hardcodedSpacing
            }
            // The touch handler gets the same batch size, span and starting index as the first
            // batch rendered below.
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
            // Renders the first batch now, from state.currentIndex. callback7 is null for grid
            // items.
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
    }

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
        callback: (String,String?,String,JsonObject?, JsonObject?) -> Unit,
        callback2: (data: String?, props: JsonObject?, widgetType: String?, interactionViews: JsonObject?, variables: JSONObject?) -> Unit,
        callback3: (
            data: String?,
            id: String,
            eventName: String,
            props: JsonObject?,
            additionalFields: JsonObject?
        ) -> Unit,
        callback4: Function5<*, *, *, *, *, *>,
        callback5: Function5<*, *, *, *, *, *>,
        callback6: Function5<*, *, *, *, *, *>,
        callback7: (notifications: String, actionsHolders: UiViewsActionsHolder?, node: String, buttonLabel: String, id: JsonObject?, dynamicFunction: JsonObject?) -> Unit,
        usedInSHB: Boolean,
        centerChain: Int,
        appearedInFloater: Boolean,
        withMoreCoins: JSONObject?,
        userStateKeys: JSONObject?

        ) {
        try {
            // The same variant and index rules as renderButton apply: variant 1 is the root,
            // others read "pr_<n>", and the index falls back to taskOfferId.
            val(textIndex, nTaskIndex) = resolveSubtaskIndex(arrayFound, widget, taskOfferId, nTaskId, componentRoot, sequenceId, isInformativeView)
            val index = nTaskIndex ?: taskOfferId

            val dataObject = if (textIndex  == 1) componentRoot else TemplateResolver.getJsonObject(componentRoot, "pr_$textIndex")

            val data = TemplateResolver.resolve(carouselAutoScrollKey,dataObject,index,arrayFound,compVars,user, attributes).also { DebugLogger.debugLog("CarouselJson",it.toString()) }
            val gson = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
            // ContainerProperties go through ContainerPropertiesDeserializer.
            val component = gson.fromJson(data, ContainerComponent::class.java)

            enqueueTask(component.id)

            val propertyObject = getJsonObject("props", JSONObject(data.toString()))
            val dataSource = propertyObject?.let { getString("dataSource", it) }

            // One copy of the first widget per item of the bound data
            if( dataSource != "tasks" && dataSource != "streaks" && dataSource != null){
                // "tasks", "streaks" and a missing dataSource skip this branch. Only a non-empty
                // JSONArray result expands the widgets. Any other result keeps the widgets as
                // authored.
                val (dataSource, jsonType) = TemplateResolver.resolve(carouselAutoScrollKey, dataSource, attributes)
                if(dataSource is JSONArray && dataSource.length() > 0){
                    // Only widgets[0] is kept as the template, and any other authored widgets are
                    // dropped. An empty widgets array throws here and the container is not
                    // rendered. Each copy is deep so that copies share no nested objects.
                    val templateJson = component.widgets[0].asJsonObject
                    val expandedWidgets = JsonArray()
                    repeat(dataSource.length()) {
                        val widgetCopy = templateJson.deepCopy()
                        expandedWidgets.add(widgetCopy)
                    }
                    component.widgets = expandedWidgets
                }
            }
            else if (arrayFound != null && compVars == null) {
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
            // When there is no onClicks block, null is passed instead of a listener.
            val onClicksListener =
                if (onClicksObject != null) {
                    View.OnClickListener {
                        // Container clicks go through callback4, while buttons use callback.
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
                // callback4 is passed after callback5 and callback6 here. Keep this positional
                // order in step with ScrollContainerRenderer.
                ScrollContainerRenderer(
                    context,
                    component,
                    parent,
                    onClicksListener,
                    appearedInFloater,
                    index,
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
                )
            }

        } catch (e: Exception) {
            // Errors are logged and swallowed. A failure before the launch leaves parent without
            // this container.
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(
                    e,
                    TextBuilders.startBuilder("ScrollContainer Ui ")
                )
            )
        }
    }
}
