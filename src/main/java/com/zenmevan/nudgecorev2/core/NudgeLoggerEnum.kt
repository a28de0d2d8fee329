/*
 * Named tags for SDK components, each paired with a lowercase string in value; string templates
 * print the constant name, not value.
 */
package com.zenmevan.nudgecorev2.core

enum class NudgeLoggerEnum(val value: String) {
    CORE("core"),
    IDENTIFIER("identifier"),
    PROVIDER("provider"),
    TRACK("track"),
    USER_SIGNOUT("usersignout"),
    NCR("nudgecentralrepository"),
    NCRT("ncrTrack"),
    NCRI("ncrIdentifier"),
    NCRAO("ncrappopen"),
    NCRF("ncrFetch"),
    NCRS("ncrSubmit"),
    NLC("nudgelifecyclecapture"),
    SBR("storybroadcastreceiver"),
    NSM("nudgescreenshotmode")
}
