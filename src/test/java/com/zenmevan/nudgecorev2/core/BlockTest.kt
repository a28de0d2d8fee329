/*
 * Checks the request block: when the server answers a lead addition with a block of some hours,
 * the SDK stores a blocked-until time about that far ahead, and later lead additions fail locally
 * with no call to the server.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BlockTest {
    @Test
    fun a403BlockStopsRequestsForItsHours() {
        val activity = SdkTestSupport.start(coreData)
        val result = ResultLog()
        server.blockHrs = 2
        Nudge.getInstance().addLeads(listOf(Nudge.NudgeReferralLead("friend-a")), result)
        waitUntil { result.all.size == 1 }
        server.blockHrs = null
        // Remaining block time; two hours is 7,200,000 ms, and a one-minute tolerance absorbs test
        // timing.
        val until = LocalBlockStore(activity).getBlockedUntil() - System.currentTimeMillis()
        assertTrue(abs(until - TimeUnit.HOURS.toMillis(2)) < 60_000)

        val sent = server.calls.size
        Nudge.getInstance().addLeads(listOf(Nudge.NudgeReferralLead("friend-b")), result)
        waitUntil { result.all.size == 2 }
        assertTrue(result.all[1], result.all[1].startsWith("fail:"))
        // No new call at all shows the block is checked before anything is sent.
        assertEquals(sent, server.calls.size)
        assertTrue(server.leads.isEmpty())
    }
}
