package com.zenmevan.nudgecorev2.models.enums

/**
 * Maps each user field to a short string key, such as ext_id or refcode.
 */
enum class USER(val value: String) {
    EXTERNAL_ID("ext_id"),
    NAME("name"),
    EMAIL("email"),
    PHONE("phone"),
    PROPS("props"),
    UID("uid"),
    REFCODE("refcode"),
}
