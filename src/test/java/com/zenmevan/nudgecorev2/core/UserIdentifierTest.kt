/*
 * Checks identify end to end. Two quick calls for the same external id merge into one request that
 * carries the properties of both, sorted by type, and the returned uid is stored with a success
 * event recorded. An unchanged repeat reports success without a request. An empty external id ends
 * in failure and records a failure event.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.recorder
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserIdentifierTest {
    @Test
    fun debouncedIdentifySendsPropertiesByTypeStoresUidAndReportsSuccessAgainUnchangedThenFailure() {
        SdkTestSupport.start(coreData)
        val nudge = Nudge.getInstance()
        val result = ResultLog()
        nudge.userIdentifier("ext-1", name = "Ann", properties = hashMapOf("Plan" to "gold", "age" to 30))
        // Sent right after the first call, inside the debounce, so the single identify body must
        // hold the properties of both calls.
        nudge.userIdentifier("ext-1", properties = hashMapOf("score" to 1.5, "vip" to true), onResult = result)
        waitUntil { FontRepository.getInstance()?.userDetails()?.uid != null && result.all.isNotEmpty() }

        // single fails if the two calls produced two requests.
        val sent = server.calls.filter { it.path == "identify" }.map { JSONObject(it.body) }.single()
        assertEquals("gold", sent.getJSONObject("props_text").getString("plan"))
        assertEquals(30, sent.getJSONObject("props_num").getInt("age"))
        // A double is sent under props_num alongside ints, so age and score share one object.
        assertEquals(1.5, sent.getJSONObject("props_num").getDouble("score"), 0.0)
        assertTrue(sent.getJSONObject("props_bool").getBoolean("vip"))
        assertEquals(server.users.keys.single(), FontRepository.getInstance()!!.userDetails()!!.uid)
        assertEquals("ok:User Identified Successfully", result.all[0])
        assertTrue(recorder.actions().contains(NCM.NUDGE_USER_IDENTIFIER_SUCCESS.name))

        nudge.userIdentifier("ext-1", onResult = result) // nothing changed: success, and nothing sent
        waitUntil { result.all.size == 2 }
        assertEquals("ok:User Identified Successfully", result.all[1])
        assertEquals(1, server.calls.count { it.path == "identify" })

        nudge.userIdentifier("", onResult = result) // the server refuses an empty external id
        waitUntil { result.all.size == 3 }
        assertTrue(result.all[2].startsWith("fail:"))
        assertTrue(recorder.actions().contains(NCM.NUDGE_USER_IDENTIFIER_FAILURE.name))
    }
}
