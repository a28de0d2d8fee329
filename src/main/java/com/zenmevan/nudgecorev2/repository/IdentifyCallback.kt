package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the API response for user identification (identify user request).
 * This callback processes success and failure scenarios for identifying a user,
 * saving or updating user details, flushing pending user details, and sending events
 * to listeners or the global callback manager.
 *
 * @param repository The active FontRepository managing SDK state and operations.
 * @param response The listener used to notify success or failure to the main SDK.
 * @param referralCode Optional referral code associated with the identification process.
 */
class IdentifyCallback(
    private val repository: FontRepository,
    private val response: Nudge.NudgeResponse?,
    private val referralCode: String?
) : JsonStringCallback {

    /**
     * Called when the identify API request fails.
     * Sends failure event to NudgeGlobalCallbackManager and triggers the error listener.
     */
    override fun onFailure(error: String) {

        // Listeners receive the locally stored name, email, phone and external id along with the
        // error. Each field is null when no user details are stored.
        val objects = HashMap<String, Any?>()

        val userInfoMap = hashMapOf<String, Any?>(
            "name" to  repository.loadUserDetails()?.name,
            "email" to  repository.loadUserDetails()?.email,
            "phone_number" to  repository.loadUserDetails()?.phone,
            "external_id" to  repository.loadUserDetails()?.externalId
        )
        objects["user_details"] = userInfoMap
        objects["error"] = error
        // This message tells listeners the details are kept locally so the identify can be retried
        // later.
        objects["message"] =  "User details saved to Local Storage. Will be retried on Next App Open internally"

        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeCoreCallback(
                NCM.NUDGE_USER_IDENTIFIER_FAILURE.name,
                objects
            )
        )

        DebugLogger.logWithSentinel("API CALL", "Error: Identifier $error", null, null)

        // The listener is notified last, after the global failure event has been dispatched.
        response?.onFailure("User Identified Unsuccessful  $error")
    }

    /**
     * Called when the identify API request is successful.
     * Parses response to extract UID, saves user details, flushes pending user details,
     * dispatches the success event, and reports the referral code if one was given.
     */
    override fun onSuccess(response: String) {

        val objects = HashMap<String, Any?>()


        DebugLogger.debugLog("ReachedHere","Identifier 1")
        val userInfoMap = hashMapOf<String, Any?>(
            "name" to repository.loadUserDetails()?.name,
            "email" to repository.loadUserDetails()?.email,
            "phone_number" to repository.loadUserDetails()?.phone,
            "external_id" to repository.loadUserDetails()?.externalId
        )
        DebugLogger.debugLog("ReachedHere","Identifier 2")
        objects["user_details"] = userInfoMap
        DebugLogger.debugLog("ReachedHere","Identifier 3")
        // JSONObject.getString throws if uid is missing; the failure path is then taken before any
        // success is reported.
        val uidString = try {
            val resultData = JSONObject(response)
            resultData.getString("uid")
        } catch (e: JSONException) {
            onFailure(e.message ?: "Invalid identify response")
            return
        }
        // The parameter named response shadows the field, so this.response is needed to reach the
        // listener. Both the listener and the success event fire after the uid is parsed.
        this.response?.onSuccess("User Identified Successfully")

        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeCoreCallback(
                NCM.NUDGE_USER_IDENTIFIER_SUCCESS.name,
                objects
            )
        )

        DebugLogger.debugLog("ReachedHere","Identifier 4")
        DebugLogger.debugLog("ReachedHere","Identifier 5")
        DebugLogger.debugLog("ReachedHere","Identifier 6")
        DebugLogger.debugLog("ReachedHere","Identifier 7")
        DebugLogger.debugLog("ReachedHere","Identifier 10")

        // This is built from the details stored at callback time, with only uid replaced. If
        // nothing is stored, nothing is saved below.
        val updatedUserDetails = repository.loadUserDetails()?.let { oldData ->
            UserDetails(
                externalId = oldData.externalId,
                uid = uidString,
                name = oldData.name,
                email = oldData.email,
                phone = oldData.phone,
                refCode = oldData.refCode,
                properties = oldData.properties
            )
        }

        // Launch a coroutine on the IO dispatcher
        CoroutineScope(Dispatchers.IO).launch {
            // Save the updated user details; flush pending data if no uid was stored yet
            var userDetailsInternal = repository.loadUserDetails()

            // A stored details record without a uid means this is the first successful identify.
            // Only then are pending user details flushed.
            if (userDetailsInternal?.uid == null) {
                // Saving comes before the flush, so the stored details already carry the new uid
                // when pending details are flushed.
                updatedUserDetails?.let{  repository.saveUserDetails(it) }

                // Flush any pending user data to the repository
                FontRepository.flushPendingUserDetails(repository)
            } else {
                updatedUserDetails?.let{ repository.saveUserDetails(it) }
            }


            // The identify event is tracked only when a referral code was supplied with the
            // request. It carries the code, the new uid and the current session id.
            referralCode?.let { referral ->
                val finalValueMap = mutableMapOf<String, Any?>()
                finalValueMap["referral_code"] = referral
                finalValueMap["uid"] = uidString
                finalValueMap["session_id"] = repository.sessionId
                uidString?.let { uid ->
                    repository.trackIdentifyEvent(finalValueMap, uid)
                }
            }
        }
    }
}
