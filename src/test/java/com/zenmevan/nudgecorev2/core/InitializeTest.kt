/*
 * Checks that initialize makes one init call, fetches the config with the host's API key, loads
 * the campaign tasks and tells listeners once. A second initialize with another key must not tell
 * the listeners again.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeFetchesInitTrackAndConfigAndTellsTheListenersOnce() {
        Nudge.getInstance() // asked for before the start: the start still applies the host's key
        SdkTestSupport.start()
        val server = SdkTestSupport.server
        assertTrue(SdkTestSupport.recorder.actions().contains(NCM.NUDGE_INITIALISED.name))
        assertEquals(1, server.inits.size)
        assertTrue(server.calls.any { it.path == "config" && it.headers["apikey"] == "test-key" })
        assertTrue(FontRepository.getInstance()!!.getTaskById("cmp_open_offer") != null)

        // A repeat initialize with a different key; the count below shows it is not announced
        // again.
        Nudge.initialize("other-key", false, getDeviceInfo = true, getLifecycleInfo = true, null, null)
        SdkTestSupport.settle()
        assertEquals(1, SdkTestSupport.recorder.actions().count { it == NCM.NUDGE_INITIALISED.name })
    }
}
