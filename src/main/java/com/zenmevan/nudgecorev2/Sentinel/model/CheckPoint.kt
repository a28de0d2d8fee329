/*
 * One breadcrumb entry; timestamp defaults to creation time in epoch milliseconds, and data to an
 * empty map.
 */
package com.zenmevan.nudgecorev2.Sentinel.model

data class CheckPoint(
    val timestamp: Long = System.currentTimeMillis(),
    val category: String,
    val subCategory: String,
    val message: String,
    val level: Level,
    val data: Map<String, Any> = emptyMap()
) {
    enum class Level {
        DEBUG, INFO, WARN, ERROR
    }
}
