package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UITriggerData
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/**
 * Appends one variant per root to mergedList. The bucket comes from the task status, then from the
 * stored rollout bucket, else it is drawn; a root the user already answered keeps that variant.
 * A merged root with a "ui_trigger" event is registered so that event opens it directly.
 */
suspend fun VariantMergeBlock(
    rootArray: JSONArray,
    mergedList: ArrayList<JSONObject>,
    runId: String,
    data: JSONObject,
    rewards: JSONArray?,
    status: JSONObject?,
    properties: Map<String, Any?>?
) {
    val rand = status?.let { getInt("bucket", it) }
        ?: NudgeSessionData.rolloutBucket[runId]?.takeIf { it > 0 }
        ?: Random.nextInt(1, 101).also { NudgeSessionData.rolloutBucket[runId] = it }
    val responses = status?.let { getJsonArray("responses", it) }
    for (i in 0 until rootArray.length()) {
        val root = rootArray.getJsonObjectAt(i) ?: continue
        val rootId = getString("id", root)
        val answered = responses?.let { r ->
            (0 until r.length()).mapNotNull { r.getJsonObjectAt(it) }.lastOrNull { getString("root_id", it) == rootId }
        }
        val merged = VariantMerger.selectVariant(root, rand, answered?.let { getString("variant_id", it) })
        getString("ui_trigger", merged)?.let { event ->
            synchronized(NudgeSessionData.uiTrigger) {
                NudgeSessionData.uiTrigger[event] = UITriggerData(runId, rewards, getString("id", merged))
            }
        }
        mergedList.add(merged)
    }
}
