package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

// Passes the submit-call data and the stored user details to the registered track callback
fun submitCall(data: JSONObject, repository: FontRepository) {
    // This may be null when data has no default_root.
    val defaultRoot = getString("default_root", data)

    // The data is forwarded only if a track callback is registered and user details are stored.
    // Otherwise it is dropped.
    if (Nudge.trackcall != null) {
        repository.loadUserDetails()?.let { userDetails ->
            Nudge.trackcall!!.onTrackDataReceived(
                data,
                "SubmitCall",
                null,
                null,
                null,
                userDetails,
                defaultRoot
            )
        }
    }
}
