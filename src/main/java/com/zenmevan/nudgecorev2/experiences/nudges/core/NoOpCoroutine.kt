package com.zenmevan.nudgecorev2.experiences.nudges.core

/**
 * Has the same suspend launch() shape as SpotlightLaunchCoroutine but does nothing.
 */
class NoOpCoroutine {
    // Completes immediately without doing any work.
    suspend fun launch() {
    }
}
