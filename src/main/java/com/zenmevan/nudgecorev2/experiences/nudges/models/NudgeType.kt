package com.zenmevan.nudgecorev2.experiences.nudges.models

/**
 * The nudge kinds by their code, and the name a nudge's props.type carries for each.
 */
enum class NudgeType(val code: Int, val value: String) {
    TOOLTIP(1, "tooltip"),
    SPOTLIGHT(2, "spotlight"),
    COACHMARK(3, "coachmark");

    companion object {
        fun typeName(code: Int): String? = values().firstOrNull { it.code == code }?.value
    }
}
