package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Global listener for all callback events produced by the Nudge SDK.
 */
interface NudgeGlobalCallback {
    /**
     * Called for every callback event.
     *
     * @param event Event payload.
     */
    fun onEvent(event: NudgeCallback)
}
