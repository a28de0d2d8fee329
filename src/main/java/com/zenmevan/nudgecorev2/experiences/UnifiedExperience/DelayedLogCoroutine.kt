package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.utility.errorLog
import kotlinx.coroutines.delay

/**
 * Suspends for 10 ms. Catching Exception also catches cancellation, so a cancelled caller logs
 * instead of rethrowing.
 */
suspend fun delayedLogCoroutine() {
    try {
        delay(10)
    } catch (e: Exception) {
        errorLog(
            "Exception",
            "${e.message}",
            e,
            SentinelCategory.ApiValidation.name,
            SentinelSubCategory.TRACK.name
        )
    }
}
