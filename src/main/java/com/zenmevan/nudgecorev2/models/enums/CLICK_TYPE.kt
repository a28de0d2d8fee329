package com.zenmevan.nudgecorev2.models.enums

/**
 * Lists click types; DEEPLINK and EXTERNAL carry values that differ from their constant names.
 */
enum class CLICK_TYPE(val value: String) {
    ROOT("ROOT"),
    DEEPLINK("DEEP_LINK"),
    EXTERNAL("EXTERNAL_URL"),
    EVENT("EVENT"),
    CB("CB"),
    CLOSE("CLOSE");
}
