/*
 * Handles the reply to a streak-repair request. On success it stores the raw response in the
 * shared task-status map under the response's id. If a current font is loaded, it then dispatches
 * an internal track event for the task's root, using a parsed snapshot of that task's stored
 * status. Failure is only logged.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringListener
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.getString

import org.json.JSONArray
import org.json.JSONObject

class StreakRepairCallback(
    val parentObject: JSONObject?,
    val targetValue: String,
    val taskId: String,
    val actionName: String,
    val jsonArray: JSONArray?,
    val extraData: java.util.HashMap<String, Any>?,
    val userDetails: UserDetails,
) : JsonStringListener {
        override fun onSuccess(result: String) {
            DebugLogger.debugLog("Streak Repair","Success $result")
            // JSONObject(result) throws if the result is not a JSON object. When no id is
            // obtained, nothing is stored or tracked.
            val id = getString("id", JSONObject(result))
            if (id!=null) {
                // Writing under the map's lock pairs with the locked snapshot read below.
                synchronized(NudgeSessionData.taskStatus) {
                    NudgeSessionData.taskStatus.put(id, result)
                }
                // Falls back to an empty experience id when parentObject is null or has no id.
                val experienceId = parentObject?.let { getString("id", it) } ?: ""
                val trackData = hashMapOf<String,Any>()

                DebugLogger.debugLog("RepairStreaks","targetValue: $targetValue")
                if ( FontRepository.getInstance()?.getCurrentFont()!==null) {
                    DebugLogger.debugLog("RepairStreaks","Launching Root ")
                    val root = FontRepository.getInstance()!!.getRootByTask(taskId)
                    // Reads the entry for taskId, not the response id, and parses a copy. The
                    // snapshot is null when no status is stored for that task.
                    val taskStatusSnapshot: JSONObject? = synchronized(NudgeSessionData.taskStatus) {
                        NudgeSessionData.taskStatus[taskId]?.let { JSONObject(it) }
                    }
                    NudgeActions.dispatchInternalTrack(root,
                        actionName,
                        jsonArray,
                        taskStatusSnapshot,
                        extraData,
                        userDetails,
                        experienceId,
                        trackData)
                }

            }
        }
        override fun onFailure(error: String) {
            DebugLogger.debugLog("Streak Repair","Failed")
        }
    }
