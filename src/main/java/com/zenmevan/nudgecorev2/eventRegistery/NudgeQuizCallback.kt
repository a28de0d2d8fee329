package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted for quiz-specific interactions.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeQuizCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
