package com.zenmevan.nudgecorev2.experiences.utills

import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts one action record {root_id, variant_id, widget_id, answers, action} for a root to the
 * campaign's actions. Root and task come as JSON text; text that does not parse is only logged.
 */
object ExperienceTracker {

    fun trackCampaign(root: String, task: String) = post(root, task, null, ACTIONS.OPENED, null)

    fun trackClick(root: String, position: Int, task: String, widgetId: String?) =
        post(root, task, widgetId, ACTIONS.CTA_CLICKED, null)

    /** key is the experience's unique key, sent as the idempotent key. */
    fun trackExperienceDismiss(root: String, task: String, widgetId: String?, key: String?) =
        post(root, task, widgetId, ACTIONS.DISMISSED, key)

    private fun post(root: String, task: String, widgetId: String?, action: ACTIONS, key: String?) {
        try {
            val rootJson = JSONObject(root)
            val campaignId = getString("id", JSONObject(task)) ?: return
            val record = JSONObject()
            record.put("root_id", getString("id", rootJson))
            getInt("variant_id", rootJson)?.let { record.put("variant_id", it) }
            // Without a widget id the record names the shown variant's first widget, as the survey does.
            record.put("widget_id", widgetId ?: getJsonArray("variants", rootJson)
                ?.getJsonObjectAt(getInt("variant_index", rootJson) ?: 0)
                ?.let { getJsonArray("widgets", it) }?.getJsonObjectAt(0)?.let { getString("id", it) } ?: "")
            record.put("answers", JSONArray())
            record.put("action", action.value)
            FontRepository.getInstance()?.postEvent(campaignId, JSONArray().put(record), object : JsonStringHandler {
                override fun onSuccess(responseBody: String) {
                    DebugLogger.debugLog("ExperienceTracker", "${action.value} posted")
                }

                override fun onFailure(error: String) {
                    DebugLogger.debugLog("ExperienceTracker", "${action.value} failed: $error")
                }
            }, key)
        } catch (e: Exception) {
            DebugLogger.errorLog("ExperienceTracker", "${action.value} not tracked: ${e.message}", e)
        }
    }
}
