/*
 * Handles the JSON response of a track call for one event. It records the campaign status and
 * rollout bucket in shared NudgeSessionData maps keyed by the response id, then passes triggered
 * campaigns to Nudge.trackcall, and finally reports the outcome to the optional callback.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.JsonResponseListener
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getString
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class TrackResponseListener(
    private val event: String,
    private val lowercaseProperties: HashMap<String, Any>?,
    private val user: UserDetails?,
    private val onResult: Nudge.NudgeResponse?
) : JsonResponseListener {
    override fun onSuccess(data: JSONObject, rewards: JSONArray?, status: JSONObject?) {
        val defaultRootNode = getString("default_root", data)
        DebugLogger.debugLog("defaultroot","$defaultRootNode")

        // Writes to taskStatus are synchronized on the map itself, and the status is stored in its
        // string form, so a null status is stored as "null".
        synchronized(NudgeSessionData.Companion.taskStatus) {
            NudgeSessionData.Companion.taskStatus.put(data.getString("id"), "$status")
        }
        // The bucket is 0 when status is null or getInt gives null for "bucket".
        NudgeSessionData.Companion.rolloutBucket.put(
            data.getString("id"), (if (status != null) getInt(
                "bucket", status
            ) else null) ?: 0
        )
        // A missing status or triggered flag counts as triggered, so the handler still runs.
        val isTriggered = (if (status != null) getBoolean("triggered", status) else null) ?: true
        DebugLogger.debugLog("campaign status","${isTriggered.toString()}")

        if (isTriggered && Nudge.trackcall != null) {
            Nudge.trackcall!!.onTrackDataReceived(
                data,
                event,
                rewards,
                status,
                lowercaseProperties,
                user, defaultRootNode
            )
        }

        // Success is reported whether or not the campaign was triggered.
        onResult?.onSuccess(StringBuilder("Event Tracking for ").append(event).append(" is Successful").toString())
    }

    override fun onSomethingWentWrong(message: String) {
        DebugLogger.infoLog("API CALL", "Track Result: $message")
        onResult?.onFailure(StringBuilder("Event Tracking for ").append(event)
            .append(" is Failed for ")
            .append(message).toString())
    }
}
