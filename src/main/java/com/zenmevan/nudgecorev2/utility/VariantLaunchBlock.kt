package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import org.json.JSONArray
import org.json.JSONObject

/** Opens the given root of task data through the track callback, as an internal track does. */
suspend fun VariantLaunchBlock(root: JSONObject, data: JSONObject, rewards: JSONArray?) {
    val status = getString("id", data)?.let { NudgeSessionData.taskStatus[it] }
    Nudge.trackcall?.onTrackDataReceived(
        data, "internal", rewards, status?.let { runCatching { JSONObject(it) }.getOrNull() }, null,
        FontRepository.getInstance()?.getUserDetails(), getString("id", root)
    )
}
