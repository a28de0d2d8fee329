package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted for UI-related SDK actions.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeUICallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
