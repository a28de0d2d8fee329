/*
 * Turns the callback-based config fetch into a suspending call that returns a TaskResult.
 * fetchConfig hands the request to ApiRequests with a FetchCallback that holds the continuation; a
 * null request resumes with Failure at once. On success, the callback reads each config section
 * from the JSON body. When referrals apply, it first sends the uid and session id through the
 * repository, then resumes with Success. Parse errors and server failures resume with Failure.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import org.json.JSONObject

object FetchConfigCoroutine {
    suspend fun fetchConfig(repository: FontRepository, request: Request?):TaskResult =
        suspendCancellableCoroutine {continuation ->
            request?.let {
                // The coroutine stays suspended until FetchCallback resumes it, either in
                // onSuccess or in onFailure.
                ApiRequests.sendRequest(it, "Fetch", FetchCallback(repository , continuation))
            } ?: continuation.resume(TaskResult.Failure())
        }

    class FetchCallback(
        private val repository: FontRepository,
        private val continuation: CancellableContinuation<TaskResult>
    ) : JsonStringCallback {
        override fun onSuccess(body: String) {
            try {
                DebugLogger.debugLog("fetch", "success 1")
                val json = JSONObject(body)
                val tasks = getJsonArray("tasks", json)
                val assetUrl = getString("assetUrl", json)
                val assetArray = getJsonObject("assets", json)
                val rewardTemplates = getJsonObject("rwd_temps", json)
                val rewardAssets = getJsonObject("rewards_assets", json)
                val fontURLs = getJsonObject("fonts", json)
                val apiJson = getJsonObject("apis", json)
                val saArray = getJsonObject("sa", json)
                val refEnabled = getBoolean("ref_enabled", json)
                DebugLogger.debugLog("APIDATACUSTOM", apiJson.toString())
                // getJSONArray throws when the key is missing or not an array, so a body without
                // blacklisted_events falls into the catch and resumes with Failure.
                val blacklistedEvents = json.getJSONArray("blacklisted_events")

                // Known user with ref enabled and ref status not yet set: store the uid with the session id.
                if(repository.loadUserDetails()?.uid != null && repository.refStatus != true && refEnabled == true) {

                    DebugLogger.debugLog("ReachedHere", "Identifier 8")

                    val updateDetails = HashMap<String, String?>()
                    updateDetails["uid"] = repository.loadUserDetails()?.uid

                    updateDetails["session_id"] = repository.sessionId

                    val uid = repository.loadUserDetails()?.uid ?: ""
                    // storeUserDetails sets refStatus to true, so later fetches in the same
                    // session skip this branch until clearSessionState sets it back to null.
                    repository.storeUserDetails(updateDetails, uid)

                    NudgeSessionData.applicationContext?.let { LocalBlockStore(it).syncUserId() }

                    DebugLogger.debugLog("ReachedHere", "Identifier 9")
                }

                // Arguments are positional, so their order must match the TaskResult.Success
                // constructor, with blacklistedEvents fourth, as parseConfig in FontRepository
                // also passes them.
                continuation.resume(TaskResult.Success(
                    tasks,
                    assetUrl,
                    assetArray,
                    blacklistedEvents,
                    rewardTemplates,
                    rewardAssets,
                    fontURLs,
                    apiJson,
                    saArray
                ))
            } catch (e: Exception) {
                DebugLogger.errorLog("", "", e)
                // isActive is false once the continuation has resumed or been cancelled; resuming
                // it again would throw, so in that case the error is only logged.
                if (continuation.isActive) continuation.resume(TaskResult.Failure(e))
            }
        }

        override fun onFailure(error: String) {
            DebugLogger.logWithSentinel("Fetch Api", error, SentinelCategory.ApiValidation, SentinelSubCategory.FETCH, 16)
            continuation.resume(TaskResult.Failure(Exception(error)))
        }
    }
}
