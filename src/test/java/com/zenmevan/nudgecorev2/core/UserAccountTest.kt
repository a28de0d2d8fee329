/*
 * Covers the user account calls that follow an identify: reading user details back from the
 * server, storing a referral code when a config fetch sees referrals enabled, signing out, and
 * adding referral leads. Each test starts the SDK with the core campaign data and first identifies
 * its own external id, so the server has a uid to answer for.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UserAccountTest {
    @Test
    fun getUserDetailsGivesTheServersUserWithoutClientExtId() {
        SdkTestSupport.start(coreData)
        val uid = identify("ext-d", name = "Dee")
        val got = CopyOnWriteArrayList<Map<String, Any>>()
        Nudge.getInstance().getUserDetails(object : Nudge.NudgeResponseWithData<Map<String, Any>> {
            override fun onSuccess(data: Map<String, Any>) { got.add(data) }
            override fun onFailure(error: String) { got.add(mapOf("error" to error)) }
        })
        waitUntil { got.isNotEmpty() }
        assertEquals(uid, got[0]["uid"])
        assertEquals("Dee", got[0]["name"])
        // The client_ext_id the server keeps is left out of what the host receives.
        assertFalse(got[0].containsKey("client_ext_id"))
    }

    @Test
    fun withReferralsOnAKnownUsersConfigFetchStoresItsReferralCode() {
        SdkTestSupport.start(coreData)
        val uid = identify("ext-r")
        // Raising c_ver makes the next track reply trigger a config fetch, and ref_enabled makes
        // that fetch bring the user's referral code.
        server.load(File.createTempFile("core", ".json").apply { writeText(coreData.readText().replace("\"c_ver\": 1", "\"c_ver\": 2, \"ref_enabled\": true")) })
        Nudge.getInstance().track("any_event") // its reply's new c_ver fetches the config
        waitUntil { FontRepository.getInstance()!!.userDetails()?.refCode != null }
        assertEquals(server.users[uid]!!.getString("ref_code"), FontRepository.getInstance()!!.userDetails()!!.refCode)
    }

    @Test
    fun signOutClearsTheStoredUserAndSession() {
        val activity = SdkTestSupport.start(coreData)
        identify("ext-s")
        // Kept to show that sign-out starts a new session instead of keeping this one.
        val session = FontRepository.getInstance()!!.sessionId
        val result = ResultLog()
        Nudge.getInstance().userSignOut(result)
        waitUntil { result.all.isNotEmpty() }
        assertEquals("ok:User Sign-out Successful", result.all[0])
        assertNull(FontRepository.getInstance()!!.userDetails())
        // Both the in-memory user and the stored one are cleared.
        assertNull(LocalBlockStore(activity).getUserDetails())
        assertNotEquals(session, FontRepository.getInstance()!!.sessionId)
    }

    @Test
    fun addLeadsPostsTheLeadsAndNamesALeadTheServerRefuses() {
        SdkTestSupport.start(coreData)
        identify("ext-l")
        val result = ResultLog()
        val nudge = Nudge.getInstance()
        // Lead property names arrive lowercased in the body, so City becomes city, and values are
        // split by type as in identify.
        nudge.addLeads(listOf(Nudge.NudgeReferralLead("friend-1", name = "Bo", properties = hashMapOf("City" to "Pune", "age" to 20))), result)
        waitUntil { result.all.size == 1 }
        assertEquals("ok:Lead Addition Successful", result.all[0])
        val lead = server.leads.single().getJSONArray("referees").getJSONObject(0)
        assertEquals("friend-1", lead.getString("ext_id"))
        assertEquals("Bo", lead.getString("name"))
        assertEquals("Pune", lead.getJSONObject("props_text").getString("city"))
        assertEquals(20, lead.getJSONObject("props_num").getInt("age"))

        // A lead whose id already belongs to a user is refused, and the failure message names it.
        nudge.addLeads(listOf(Nudge.NudgeReferralLead("ext-l")), result) // already a user
        waitUntil { result.all.size == 2 }
        assertTrue(result.all[1], result.all[1].startsWith("fail:Lead Addition Failed for: ") && result.all[1].contains("ext-l"))
    }
}
