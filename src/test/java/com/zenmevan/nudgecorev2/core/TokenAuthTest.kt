/*
 * Checks that a registered refresh token becomes the authorization header on track, config,
 * identify and wallet calls, and that the auth callback's result goes in the wallet call's x-key
 * header.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenAuthTest {
    @Test
    fun registeredTokenAndAuthKeyGoOnTheRequestsThatUseThem() {
        NudgeTokenManager.registerRefreshToken { "tok-1" }
        // The callback prefixes the name it is given; the wallet call's x-key of key-token shows
        // it was asked with "token".
        NudgeAuthManager.shared.registerAuth { "key-$it" }
        SdkTestSupport.start(coreData)
        Nudge.getInstance().userIdentifier("ext-t")
        Nudge.getInstance().track("open_offer")
        waitUntil { server.calls.any { it.path == "get/wallet" } }

        val calls = server.calls.filter { it.path in listOf("track", "config", "identify", "get/wallet") }
        assertEquals(listOf("tok-1"), calls.map { it.headers["authorization"] }.distinct())
        assertEquals("key-token", calls.first { it.path == "get/wallet" }.headers["x-key"])
    }
}
