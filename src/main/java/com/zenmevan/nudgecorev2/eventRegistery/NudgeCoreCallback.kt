package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted by core Nudge flows.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeCoreCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
