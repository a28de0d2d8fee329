/*
 * Describes one view by its component id, name, position and size, plus a viewProperty.
 */
package com.zenmevan.nudgecorev2.models

data class ViewDetails(
    var componentId: String,
    var name: String,
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int,
    var properties: viewProperty
)
