/*
 * Extra view data for ViewDetails; fragmentPath may be omitted at construction.
 */
package com.zenmevan.nudgecorev2.models

data class viewProperty(
    val fragmentPath: String = ""
)
