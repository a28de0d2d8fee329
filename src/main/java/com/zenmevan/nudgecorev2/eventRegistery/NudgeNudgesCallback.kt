package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted by nudge flows.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeNudgesCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
