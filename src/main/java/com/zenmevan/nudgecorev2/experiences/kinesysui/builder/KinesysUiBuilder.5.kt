package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ComponentPropsApplier
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.DataSourceItem
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KinesysUiBuilder() {
    var mainContainer: ViewGroup? = null
    var attributes: HashMap<String, String> = HashMap()
    var activeId: String? = null
    var subtaskData: JSONArray? = null
    var subtasks: JSONObject? = null
    var onComplete: (() -> Unit)? = null
    val componentList: ArrayList<Any> = ArrayList()
    var compiledJson: JSONObject? = null
    var taskJson: JSONObject? = null

    fun renderStepContainer(
        stepJson: JsonObject,
        subtasks: JSONArray?,
        taskStatus: JSONObject?,
        index: Int?,
        currTask: Int?,
        isStreak: Boolean,
        stateIndex: Int,
        array: String?,
        prop: String?,
        id: String?,
        title: String?,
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
        function7: () -> Unit,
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

            // Argument order is deliberate: the step's subtasks array is passed as getTaskId's
            // sdata and taskStatus as its subtasks map, so state is looked up by row id inside
            // taskStatus.
            val (state, taskIndex) = getTaskId(subtasks, taskStatus, index, currTask, stepJson, stateIndex, isStreak)

            var resolvedIndex = index
            if (taskIndex != null) {
                resolvedIndex = taskIndex
            }
            // State 1 is the base look and renders stepJson unchanged; any other state swaps in
            // the "pr_<state>" variant before templates are resolved.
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
            registerComponent(component.id)

            val props = getJsonObject("props", JSONObject(data.toString()))
            val onClicks = if (props != null) getJsonObject("onClicks", props) else null
            val vars = if (onClicks != null) getJsonObject("vars", onClicks) else null
            var functionName = if (onClicks != null) getString("function", onClicks) else null
            val fwi = if (onClicks != null) getJsonObject("fwi", onClicks) else null
            DebugLogger.debugLog("InteractionViews", fwi.toString())

            val clickType = if (onClicks != null) getInt("type", onClicks) else null
            // Click types 1 to 11 map to named actions; a missing or unlisted type becomes
            // "UNKNOWN" and is still passed to handleStepClick.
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

            var targetName: String = (if (onClicks != null) getString("target", onClicks) else null) ?: ""
            // The target goes through the same template resolution as the step data, so a
            // placeholder in it is filled using the same row index.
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

            var clickListener: View.OnClickListener? = View.OnClickListener { view ->
                handleStepClick(
                    actionType, targetName, vars, array, resolvedIndex, subtasks, target, des, map,
                    functionName, data, id, fwi, prop, title, onClicks, function4, component, index2, view
                )
            }
            // Containers without click configuration stay non-clickable
            if (onClicks == null) {
                clickListener = null
            }
            ComponentPropsApplier.applyProps(component.props, context, symbol)
            // View work must run on the main thread. This call may come from renderUi, which
            // generateUI starts on Dispatchers.IO.
            CoroutineScope(Dispatchers.Main).launch {
                renderStepContent(
                    context, component, container, clickListener, isChain, subtasks, array, map,
                    compalcon, fwidata, des, visible2, function, function2, function3, function4,
                    function5, function6, symbol, function7, target, onScratch, isStreak, stateIndex
                )
            }
        } catch (e: Exception) {
            DebugLogger.errorLog("KINESYS", "List Ui ${e.message}")
        }
    }

    fun generateUI(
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
        mainContainer = containerView
        compiledJson = rootJson
        if (taskData != null) {
            taskJson = taskData
        }
        onComplete = onUIRendered
        DebugLogger.debugLog("UI Generator", "UI Generator Called")
        if (taskStatus != null) {
            DebugLogger.debugLog("TaskStatus", taskStatus.toString())
            // When taskStatus is given it must contain a "subTasks" object, or getJSONObject
            // throws outside any catch. An empty object leaves the earlier subtasks value in
            // place.
            if (taskStatus.getJSONObject("subTasks").toString() != "{}") {
                subtasks = taskStatus.getJSONObject("subTasks")
            }
        }
        if (taskData != null) {
            try {
                subtaskData = taskData.getJSONArray("data")
                DebugLogger.debugLog("subtaskData", subtaskData!!.toString())
            } catch (e: Exception) {
                DebugLogger.debugLog("subtaskData", subtaskData.toString())
            }
        }
        // Rendering starts on an IO coroutine, so generateUI returns before any view is built.
        // Completion is reported through onComplete.
        CoroutineScope(Dispatchers.IO).launch {
            renderUi(
                taskData, false, uiComponents, _rootId, _rootName, _taskId, _taskName, templateData,
                isPreview, isAsync, customData, currentTask, taskStatus, extras, scratched, context,
                containerView, null, buttonClickHandler, textClickHandler, imageClickHandler,
                containerClickHandler, timerClickHandler, swipeClickHandler, customHandler, null,
                isStreak, stateIndex, false
            )
        }
    }

    companion object {
        @JvmStatic
        fun addCompVarsToData(sdata: JSONArray?, subtasks: JSONObject?, isStreak: Boolean) {
            if (sdata == null || subtasks == null) {
                println("sdata or subtasks is null")
                return
            }
            for (subtaskId in subtasks.keys()) {
                val subtask = subtasks.optJSONObject(subtaskId) ?: continue
                val compVarsString = subtask.optString("comp_vars", "{}")
                val compVars = try {
                    JSONObject(compVarsString)
                } catch (e: Exception) {
                    DebugLogger.errorLog(
                        "addCompVarsToData",
                        "Failed to parse comp_vars for subtask $subtaskId: ${e.message}"
                    )
                    JSONObject()
                }
                DebugLogger.debugLog("addCompVarsToData", "Processing compVars for subtask $subtaskId: $compVars")
                for (i in 0 until sdata.length()) {
                    val sdataItem = sdata.optJSONObject(i)
                    // Rows are matched by their string "id" against the subtask keys. A comp_vars
                    // key replaces a row field with the same name.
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
                                "Failed to parse comp_vars for subtask $id: ${e.message}"
                            )
                            JSONObject()
                        }
                        if (compVars.has("strk_count")) {
                            val streakCount = compVars.optInt("strk_count", 1)
                            val streakItems = JSONArray()
                            for (i in 0 until streakCount) {
                                // The toString round trip gives each copy its own object, so
                                // setting strk_count on one does not change the others.
                                val copy = JSONObject(first.toString())
                                copy.put("strk_count", streakCount - i)
                                streakItems.put(copy)
                            }
                            // The array is emptied and refilled rather than replaced, so the
                            // caller's reference to sdata stays valid.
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

        @JvmStatic
        fun addSecondaryClicks(clicks: JSONArray, componentId: String, componentName: String) {
            try {
                for (i in 0 until clicks.length()) {
                    // Works on a copy, so the caller's clicks array is never changed.
                    val click = JSONObject(clicks.getJSONObject(i).toString())
                    getJsonObject("vars", click)
                    getString("function", click)
                    DebugLogger.debugLog("InteractionViews", getJsonObject("fwi", click).toString())
                    val type = getInt("type", click)
                    val clickType = when (type) {
                        7 -> "EVENT"
                        10 -> "STREAK_REPAIR"
                        11 -> "SUBMIT_FORM"
                        else -> {
                            DebugLogger.errorLog("KINESYS", "Unknown click type: ${getInt("type", click)}")
                            "UNKNOWN"
                        }
                    }
                    val target = getString("target", click) ?: ""
                    registerClick(clickType, target, componentId, componentName)
                }
            } catch (e: Exception) {
                Log.e("NUDGE KINESYS", "Error adding secondary clicks: ${e.message}")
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
            var taskIndex = currTask
            var state = 1
            // A state is read only when index is below the row count. Otherwise the default state
            // 1 stands.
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
            if (currTask != null) {
                // currTask is used without a bounds check, so an index outside sdata throws
                // JSONException.
                val current = sdata?.getJSONObject(currTask)
                val currentId = current?.getString("id")
                val details = if (currentId != null && subtasks != null) getJsonObject(currentId, subtasks) else null
                val currentState = if (details != null) getInt("state", details) else null
                if (currentState != null) {
                    state = currentState
                }
            }

            // stepJson must have a "props" object. A missing dataSource, however, simply skips the
            // "D" lookup.
            val dataSourceElement = stepJson.getAsJsonObject("props").get("dataSource")
            val dataSource = dataSourceElement?.asString
            DebugLogger.debugLog("Data Source", dataSource.toString())
            val source: DataSourceItem? = if (dataSource != null) {
                TemplateResolver.parseDataSource(dataSource).firstOrNull()
            } else {
                null
            }

            val resolvedState: Int
            // Only the first parsed data source item is considered.
            if (source != null && source.type == "D") {
                val value = source.value!!
                // A numeric "D" value pins the row. For example, "2" reads state from sdata row 2
                // and returns 2 as the task index, even when index points elsewhere.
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
                    // If the pinned row has no state, this falls back to 1 and not to the state
                    // found earlier.
                    resolvedState = rowState ?: 1
                } else {
                    resolvedState = state
                }
            } else {
                resolvedState = state
            }
            // taskIndex is returned even for streaks, so a pinned row still controls template
            // resolution.
            val finalState = if (!isStreak) resolvedState else stateIndex
            return Pair(finalState, taskIndex)
        }
    }
}
