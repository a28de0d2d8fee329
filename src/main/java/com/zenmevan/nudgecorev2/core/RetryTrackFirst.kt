package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Polls every 100 ms until a user is identified, then sends the tracked event.
suspend fun retryTrackFirst(
    maxRetries: Ref.IntRef,
    nudge: Nudge,
    event: String,
    lowercaseProperties: HashMap<String, Any>?,
    onResult: Nudge.NudgeResponse? = null
) {
    // Every poll without a user or uid uses up one retry.
    while (maxRetries.element > 0) {
        val userDetails = FontRepository.getInstance()?.getUserDetails()
        val remainingTime = FontRepository.getInstance()?.getRemainingTime()
        if (userDetails != null) {
            // A remaining time of -1 blocks tracking. A null remaining time does not.
            if (userDetails.uid != null && (remainingTime == null || remainingTime != -1)) {
                // This assumes 30 starting retries. With 25 left it logs 3000 - 2500 = 500 ms.
                DebugLogger.debugLog(
                    "track remaining",
                    StringBuilder("Track Api Called With Time Left ").append(3000 - maxRetries.element * 100)
                        .append(" ms").toString()
                )
                nudge.track(event, lowercaseProperties, onResult)
                // The event is sent at most once.
                break
            } else {
                DebugLogger.debugLog("Retries Left", maxRetries.element.toString())
                maxRetries.element--
            }
        } else maxRetries.element--
        delay(100L)
    }
    // Retries ran out (a sent event breaks out with some left), so the event was not sent.
    if (maxRetries.element <= 0) onResult?.onFailure("Event Tracking for $event is Failed for no identified user")
}
