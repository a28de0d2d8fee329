/*
 * Finer labels used alongside a SentinelCategory; CheckpointManager saves the code string, not the
 * enum name, into each checkpoint.
 */
package com.zenmevan.nudgecorev2.Sentinel.category

enum class SentinelSubCategory(val code: String) {
    TRACK("TR"), FETCH("FET"), INITS("INIT"), IDENTIFY("ID"), SUBMIT("SUB"),
    REVEAL_REWARD("RR"), APPLY_REFERRAL("AR"), GET_REFERRAL_CODE("GRC"), GET_REWARDS("GR"), GET_USER("GU"),
    SHARED_PREF("SP"), DB("DB"), READS("RD"), WRITES("WR"),
    CAPTURE_COMP("CC"), IMAGE_CREATION("IMG"), UNHANDLED("UNH"), FONTS("FON"),
}
