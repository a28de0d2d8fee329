/*
 * Nullable component properties, where asset and objectFit are var so they can be reassigned after
 * construction.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

data class PropsX(
    var asset: String?,
    val customHtml: String?,
    var objectFit: String?,
    val hasCustomHtml: Boolean?
)
