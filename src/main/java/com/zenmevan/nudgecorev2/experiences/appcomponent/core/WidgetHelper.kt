/*
 * Renders an app component's UI into a view through KinesysUiBuilder, using the component data
 * stored in NudgeSessionData under the root view's tag. The task JSON, the root JSON and any
 * stored task status are parsed again on each call, and one SelfUiClickHandler serves every kind
 * of click.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

object WidgetHelper {
    /**
     * Renders a root's s_render UI (id) into selfViewGroup, which stays hidden until the builder
     * reports the view ready. Clicks are tracked and evaluated for the component registered under
     * root's tag; nothing renders without an Activity context or such a component.
     */
    fun render(
        id: String,
        isTrack: Boolean,
        taskId: String,
        root: ViewGroup,
        selfViewGroup: FrameLayout,
        tag: String,
        apisData: HashMap<String, String>? = null
    ) {
        val activity = NudgeSessionData.context as? Activity ?: return
        // Looked up by root's own tag, not by the tag parameter, which reaches the builder only as
        // the root id.
        val data = NudgeSessionData.appComponents[root.tag as? String] ?: return
        if (isTrack) {
            // Tracked before rendering begins, so the campaign is counted whatever the builder
            // does afterwards.
            ExperienceTracker.trackCampaign(data.root, data.completeJSON)
        }
        // Both are parsed from stored strings on each render, so the builder gets its own objects.
        val task = JSONObject(data.completeJSON)
        val payload = JSONObject(data.root)
        val clickHandler = SelfUiClickHandler(data, AppComponentManager(), root)
        // Hidden first so the container does not show half-built; ShowContainerAction is handed
        // over as onUIRendered.
        selfViewGroup.visibility = View.INVISIBLE
        KinesysUiBuilder().generateUi(
            uiComponents = id,
            context = activity,
            containerView = selfViewGroup,
            taskData = task,
            taskStatus = synchronized(NudgeSessionData.taskStatus) {
                // Read while holding the map's lock; a task with no stored status renders with
                // null.
                NudgeSessionData.taskStatus[taskId]?.let { JSONObject(it) }
            },
            buttonClickHandler = clickHandler,
            textClickHandler = clickHandler,
            imageClickHandler = clickHandler,
            containerClickHandler = clickHandler,
            timerClickHandler = clickHandler,
            swipeClickHandler = clickHandler,
            customData = apisData ?: HashMap(),
            _rootId = tag,
            _rootName = getString("name", payload).toString(),
            _taskId = taskId,
            _taskName = getJsonObject("vars", task)?.let { getString("s_title", it) }.toString(),
            onUIRendered = ShowContainerAction(selfViewGroup),
            templateData = getJsonObject("fwi", payload),
            rootJson = payload
        )
    }
}
