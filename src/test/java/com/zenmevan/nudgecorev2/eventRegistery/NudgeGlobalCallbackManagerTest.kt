/*
 * Checks how the global callback manager fans events out. Two listeners of the same Recorder class
 * are registered, and two core events are dispatched around an unregister call. Each Recorder
 * keeps what it heard, so the assertions can compare actions.
 */
package com.zenmevan.nudgecorev2.eventRegistery

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NudgeGlobalCallbackManagerTest {
    /**
     * Keeps every event it receives, in order, for the assertions.
     */
    private class Recorder : NudgeGlobalCallback {
        val events = mutableListOf<NudgeCallback>()
        override fun onEvent(event: NudgeCallback) {
            events.add(event)
        }
    }

    @Test
    fun dispatchReachesOneListenerPerClassUntilUnregistered() {
        val first = Recorder()
        val second = Recorder()
        NudgeGlobalCallbackManager.registerListener(first)
        NudgeGlobalCallbackManager.registerListener(second)
        NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback(NCM.NUDGE_INITIALISED.name, hashMapOf()))
        NudgeGlobalCallbackManager.unregisterListener(first)
        NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback(NCM.NUDGE_TRACK_EVENT.name, null))

        assertEquals(listOf(NCM.NUDGE_INITIALISED.name), first.events.map { (it as NudgeCoreCallback).action })
        // The second Recorder hears nothing at all. So registration holds one listener per class,
        // and unregistering the first leaves none to receive the null-data event.
        assertEquals(0, second.events.size)
    }
}
