/*
 * Handles the reply to a posted survey event. It parses the body as JSON, and if the body holds
 * next_root it sends a NEXT_SURVEY_ROOT internal event carrying that value. Without the key, the
 * reply is only logged. A failed request does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

class NextRootCallback : JsonStringHandler {
    override fun onSuccess(responseBody: String) {
        val response = JSONObject(responseBody)
        DebugLogger.debugLog("responseBody",response.toString())
        val root: String? = getString("next_root", response)
        DebugLogger.debugLog("next Root",root.toString())
        // The map is always created, but it is only sent when next_root is present.
        val hashMap: MutableMap<String, Any?> = HashMap()
        DebugLogger.debugLog("Survey cross","close clicked2")
        if (root != null) {
            hashMap["next_root"] = root
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback("NEXT_SURVEY_ROOT", hashMap)
            )
        }
    }

    override fun onFailure(error: String) {
    }
}
