package com.zenmevan.nudgecorev2.models.enums

/**
 * Two regions, each holding its constant name in lowercase.
 */
enum class Region(val value: String) {
    IN("in"),
    US("us")
}
