package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.recorder
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    @Test
    fun trackBeforeIdentifyGoesOutWithTheUidDeliversTriggeredTasksAndRewardsAndAnswersItsCaller() {
        SdkTestSupport.start(coreData)
        val nudge = Nudge.getInstance()
        val result = ResultLog()
        nudge.track("lost_event", onResult = result) // no user comes: the wait for one gives up
        waitUntil { result.all.isNotEmpty() }
        assertEquals(listOf("fail:Event Tracking for lost_event is Failed for no identified user"), result.all)
        nudge.track("open_offer", hashMapOf("Plan" to "gold", "qty" to 2, "vip" to true), result)
        nudge.userIdentifier("ext-1")
        // the reward's template (rwd_temps.coins_tmpl) is shown, which fetches its "wallet" api
        waitUntil { server.calls.any { it.path == "get/wallet" } && result.all.size > 1 }
        // one success per task the server sent back
        assertEquals(setOf("ok:Event Tracking for open_offer is Successful"), result.all.drop(1).toSet())

        val event = server.events.single()
        assertEquals(FontRepository.getInstance()!!.userDetails()!!.uid, event.getString("uid"))
        assertEquals("open_offer", event.getString("name"))
        assertEquals("gold", event.getJSONObject("props_text").getString("plan"))
        assertEquals(2, event.getJSONObject("props_num").getInt("qty"))
        assertTrue(event.getJSONObject("props_bool").getBoolean("vip"))
        assertTrue(recorder.actions().containsAll(listOf(NCM.NUDGE_TRACK_EVENT.name, "NUDGE_REWARD_RECEIVED")))
        // the type-1 plugin merged the triggered campaign's root (registering its ui_trigger), not the held-back one
        assertTrue(NudgeSessionData.uiTrigger.containsKey("offer_again"))
        assertFalse(NudgeSessionData.uiTrigger.containsKey("held_again"))

        // a stored user whose identify has not answered yet: the track waits for the uid and reports
        FontRepository.saveUserDetails(UserDetails(externalId = "ext-2", uid = null, name = null, email = null, phone = null, refCode = null, properties = null))
        val later = ResultLog()
        nudge.track("open_offer", onResult = later)
        identify("ext-2")
        waitUntil { later.all.isNotEmpty() }
        assertEquals("ok:Event Tracking for open_offer is Successful", later.all.first())
    }
}
