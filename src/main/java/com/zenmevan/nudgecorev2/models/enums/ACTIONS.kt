/*
 * Enumerates user interaction actions, and each constant's string value is exactly its own name,
 * SPINNED included.
 */
package com.zenmevan.nudgecorev2.models.enums

enum class ACTIONS(val value: String) {
    OPENED("OPENED"),
    SHARED("SHARED"),
    TAP_LEFT("TAP_LEFT"),
    TAP_RIGHT("TAP_RIGHT"),
    SWIPE_LEFT("SWIPE_LEFT"),
    SWIPE_RIGHT("SWIPE_RIGHT"),
    CTA_CLICKED("CTA_CLICKED"),
    DISMISSED("DISMISSED"),
    SKIPPED("SKIPPED"),
    SPINNED("SPINNED");
}
