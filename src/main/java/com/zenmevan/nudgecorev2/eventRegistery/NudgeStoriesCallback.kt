package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted for story-specific interactions.
 *
 * @property action Action identifier.
 * @property data Optional payload for the action.
 */
class NudgeStoriesCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
