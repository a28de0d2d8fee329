package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Callback event emitted by internal Nudge SDK operations.
 *
 * @property action Internal action identifier.
 * @property data Optional payload associated with the internal action.
 */
class NudgeInternalCallback(
    val action: String,
    val data: Map<String, Any?>?,
): NudgeCallback
