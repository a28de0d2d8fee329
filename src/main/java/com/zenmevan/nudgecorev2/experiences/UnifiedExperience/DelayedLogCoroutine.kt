/*
 * Gives a ten-millisecond suspending pause that reports unexpected errors through errorLog under
 * the ApiValidation category and the TRACK subcategory.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.utility.errorLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Suspends for 10 ms. Cancellation is rethrown to the caller; other exceptions are logged.
 */
suspend fun delayedLogCoroutine() {
    try {
        delay(10)
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this earlier catch a
        // cancellation would be logged and swallowed by the handler below.
        throw e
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
