/*
 * Maps device and app attributes to string keys that each begin with a dollar sign; APP_VERSION,
 * HEIGHT and WIDTH use keys unlike their constant names.
 */
package com.zenmevan.nudgecorev2.models.enums

enum class DEVICE_DETAILS(val value: String) {
    /**
     * The backslash makes the dollar sign literal instead of starting a Kotlin string template.
     */
    TIMEZONE("\$timezone"),
    INTERNET_STATE("\$internet_state"),
    BLUETOOTH("\$bluetooth"),
    BRAND("\$device_brand"),
    MODEL("\$device_model"),
    DEVICE_ID("\$device_id"),
    DEVICE_LANGUAGE("\$device_language"),
    SCREEN_SIZE("\$screen_size"),
    DISPLAY_TYPE("\$display_type"),
    SCREEN_ORIENTATION("\$screen_orientation"),
    APP_VERSION("\$client_app_version"),
    BATTERY_LEVEL("\$battery_level"),
    OS("\$os"),
    OS_VERSION("\$os_version"),
    BUILD_MODE("\$build_mode"),
    HEIGHT("\$screen_height"),
    WIDTH("\$screen_width");
}
