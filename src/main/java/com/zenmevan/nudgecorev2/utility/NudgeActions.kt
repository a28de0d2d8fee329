package com.zenmevan.nudgecorev2.utility

import android.content.Intent
import android.net.Uri
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import org.json.JSONArray
import org.json.JSONObject

object NudgeActions {


    fun dispatchInternalTrack(
        host: Any?,
        event: String,
        interactors: JSONArray?,
        endUser: JSONObject?,
        context: HashMap<String, Any>?,
        userDetails: UserDetails,
        route: String?,
        parameters: HashMap<String, Any>?
    ) {
        DebugLogger.debugLog("Navigating","to Root $route with parameters $parameters")
        // trackcall must be assigned at this point
        Nudge.trackcall!!.onTrackDataReceived(
            host, "internal", interactors, endUser, context, userDetails, route, parameters
        )
    }


    fun trackEvent(name: String) {
        Nudge.getInstance().track(name, null)
    }

    fun openUrl(url: String,clickType: String) {
        // Only the combination of platformEnum FLUTTER and a DEEP_LINK click opens nothing. Every other
        // platform or click type goes on to the intent.
        if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal && clickType == "DEEP_LINK") {
            // Deep links are not opened on platform 3
        }else
            try {
                DebugLogger.debugLog("url",url);
                // A blank URL or a null session context launches nothing. A failure from parsing
                // or startActivity, such as no activity handling the URL, is logged here and not
                // rethrown.
                if (url.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    NudgeSessionData.context?.let { context ->
                        context.startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                DebugLogger.errorLog("Error", "Failed to launch URL: $url", e)
                e.printStackTrace()}
    }




}
