/*
 * Groups separate core rules, each run against the support server and the SDK singletons: property
 * values sorted into maps by type, events dropped for an empty or listed name, a zero-hour block
 * that lifts at once, a config refetch when a track reply reports a newer config version, and a
 * token reused until it is close to expiry.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import com.zenmevan.nudgecorev2.utility.PropertyClassifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun propertiesSplitByValueType() {
        // A Long beyond Int range is filed as a float (5.0E9), while the list value appears in
        // none of the four maps checked.
        val p = PropertyClassifier.categorize(hashMapOf("s" to "a", "i" to 3, "big" to 5_000_000_000L, "d" to 1.5, "b" to false, "list" to listOf(1)))
        assertEquals(mapOf("s" to "a"), p.textProperties)
        assertEquals(mapOf("i" to 3), p.intProperties)
        assertEquals(mapOf("big" to 5.0E9, "d" to 1.5), p.floatProperties)
        assertEquals(mapOf("b" to false), p.booleanProperties)
    }

    @Test
    fun emptyAndBlacklistedEventsAreNotSent() {
        SdkTestSupport.start(coreData)
        identify("ext-r")
        val nudge = Nudge.getInstance()
        nudge.track("")
        nudge.track("secret_event")
        nudge.track("after")
        waitUntil { server.events.any { it.getString("name") == "after" } }
        // Settling after the wait gives any dropped event time to arrive before the list is
        // compared.
        SdkTestSupport.settle()
        assertEquals(listOf("after"), server.events.map { it.getString("name") })
    }

    @Test
    fun aBlockEndsWhenItsHoursHavePassed() {
        SdkTestSupport.start(coreData)
        val result = ResultLog()
        // A zero-hour block expires as it is stored, so the next addLeads succeeds.
        server.blockHrs = 0
        Nudge.getInstance().addLeads(listOf(Nudge.NudgeReferralLead("friend-x")), result)
        waitUntil { result.all.size == 1 }
        server.blockHrs = null
        Nudge.getInstance().addLeads(listOf(Nudge.NudgeReferralLead("friend-y")), result)
        waitUntil { result.all.size == 2 }
        assertEquals("ok:Lead Addition Successful", result.all[1])
    }

    @Test
    fun aNewConfigVersionInATrackReplyRefetchesTheConfig() {
        SdkTestSupport.start(coreData)
        identify("ext-v")
        val repo = FontRepository.getInstance()!!
        Nudge.getInstance().track("open_offer")
        waitUntil { repo.getConfigVersion() == 1 && server.events.isNotEmpty() }
        // Config fetches so far, so exactly one more is expected after the version bump.
        val fetches = server.calls.count { it.path == "config" }
        // Serves the same data with c_ver raised to 2, which the next track reply carries.
        server.load(File.createTempFile("core", ".json").apply { writeText(coreData.readText().replace("\"c_ver\": 1", "\"c_ver\": 2")) })
        Nudge.getInstance().track("open_offer")
        waitUntil { repo.getConfigVersion() == 2 }
        assertEquals(fetches + 1, server.calls.count { it.path == "config" })
    }

    @Test
    fun tokenIsFetchedAgainOnlyOnceItExpires() {
        var calls = 0
        var exp = System.currentTimeMillis() / 1000 + 10 // inside the 30 s margin: counts as expired
        // Each refresh returns a three-part dotted token whose middle part is base64url JSON
        // holding exp, the value the manager checks for expiry.
        NudgeTokenManager.registerRefreshToken {
            calls++
            "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":$exp}".toByteArray()) + ".s"
        }
        runBlocking {
            NudgeTokenManager.getValidToken("track")
            NudgeTokenManager.getValidToken("track")
            // With exp only 10 s ahead, both calls refetch.
            assertEquals(2, calls)
            exp += 3600
            NudgeTokenManager.getValidToken("track")
            NudgeTokenManager.getValidToken("identify")
            // With exp an hour ahead, one refetch serves both calls, even though they name
            // different requests.
            assertEquals(3, calls)
        }
    }
}
