/*
 * Models an outcome: Success carries optional JSON payloads, all defaulting to null, and Failure
 * an optional exception; being sealed, an exhaustive when over it needs only these two cases.
 */
package com.zenmevan.nudgecorev2.repository

import org.json.JSONArray
import org.json.JSONObject

sealed class TaskResult {
    data class Success(
        val tasks: JSONArray? = null,
        val assetUrl: String? = null,
        val assets: JSONObject? = null,
        val blacklistEvent: JSONArray? = null,
        var rewardsTemplates:JSONObject?=null,
        var rewardsAssets: JSONObject?=null,
        var fonts:JSONObject?=null,
        var apiData:JSONObject?=null,
        var staticAssets:JSONObject?=null
    ) : TaskResult()
    data class Failure(val exception: Exception? = null) : TaskResult()
}
