/*
 * Waits briefly and then, under a caller-supplied lock, takes a snapshot of the user details
 * collected on a Nudge, resets them and passes the snapshot to callUserIdentifier.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.debounceUserIdentifier(lockObj:Any , nudge: Nudge){
    DebugLogger.debugLog("Debounce", TextBuilders.startBuilder("Starting new job: ").append(coroutineContext[Job]?.hashCode()).toString())
    // The 50 ms pause lets more updates arrive before the snapshot is taken, and cancelling the
    // job during the pause skips the send.
    delay(50)
    synchronized(lockObj) {
        try {
            // The map is copied because the clear below would otherwise empty the map that is
            // passed on.
            val properties = HashMap(nudge.collectedProperties)
            // A missing external id is sent as "NA", and latestExternalId is not reset afterwards.
            val externalId = nudge.latestExternalId ?: "NA"
            val name = nudge.latestName
            val email = nudge.latestEmail
            val phoneNumber = nudge.latestPhoneNumber
            val referralCode = nudge.latestReferralCode
            val onResult = nudge.latestOnResult

            // After grabbing the values, reset them
            nudge.collectedProperties.clear()

            nudge.latestName = null
            nudge.latestEmail = null
            nudge.latestPhoneNumber = null
            nudge.latestReferralCode = null
            nudge.latestOnResult = null

            nudge.callUserIdentifier(externalId, name, email, phoneNumber, properties, referralCode, onResult)
        } catch (e: Exception) {
            // The error is logged and not rethrown.
            DebugLogger.errorLog("Debounce" ,"Debounce failed",e)
        }
    }
}
