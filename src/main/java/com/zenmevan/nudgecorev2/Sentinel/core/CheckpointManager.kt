/*
 * Keeps one process-wide list of checkpoints: addBreadcrumb turns the enums into code strings and
 * appends, getBreadcrumbs returns a copy, and clear empties it.
 */
package com.zenmevan.nudgecorev2.Sentinel.core

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.model.CheckPoint

object CheckpointManager {
    /**
     * Grows without limit and keeps insertion order until clear is called.
     */
    private val breadcrumbQueue: MutableList<CheckPoint> = mutableListOf()

    fun addBreadcrumb(
        category: SentinelCategory,
        subCategory: SentinelSubCategory,
        message: String,
        level: CheckPoint.Level,
        data: Map<String, Any> = emptyMap()
    ) {
        breadcrumbQueue.add(
            CheckPoint(
                category = category.code,
                subCategory = subCategory.code,
                message = message,
                level = level,
                data = data
            )
        )
    }

    /**
     * A copy, so later adds or a clear don't change a list already returned.
     */
    fun getBreadcrumbs(): List<CheckPoint> = breadcrumbQueue.toList()

    fun clear() = breadcrumbQueue.clear()
}
