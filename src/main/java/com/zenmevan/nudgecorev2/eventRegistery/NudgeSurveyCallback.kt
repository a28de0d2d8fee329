package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted for survey interactions.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeSurveyCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
