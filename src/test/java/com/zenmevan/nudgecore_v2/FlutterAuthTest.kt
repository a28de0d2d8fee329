/*
 * Checks that tokens and keys supplied from Flutter end up in the SDK's request headers. Each test
 * starts the plugin with a lambda that plays Flutter's part. When the plugin sends
 * nudge_refresh_token or nudge_auth_key, the lambda calls the matching send method back on the
 * engine. The test then tracks events and reads the headers the server recorded for them.
 */
package com.zenmevan.nudgecore_v2

import com.zenmevan.example.host.ExampleApp
import com.zenmevan.nudgecore_v2.FlutterTestSupport.answer
import com.zenmevan.nudgecore_v2.FlutterTestSupport.identify
import com.zenmevan.nudgecore_v2.FlutterTestSupport.server
import com.zenmevan.nudgecore_v2.FlutterTestSupport.start
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Once a token provider is on, every request of the JVM's SDK waits for Flutter: these run in their own JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class FlutterAuthTest {
    // A JWT whose "exp" is in 2100.
    private val jwt = "eyJhbGciOiJub25lIn0.eyJleHAiOjQxMDI0NDQ4MDB9.sig"

    /**
     * Each event name is used once per test, so the first track call carrying that name is the one
     * this helper just caused.
     */
    private fun authorizationOf(event: String): String? {
        answer("nudge_track", """{"event": "$event"}""")
        waitUntil { server.events.any { it.optString("name") == event } }
        return server.calls.first { it.path == "track" && JSONObject(it.body).optString("name") == event }.headers["authorization"]
    }

    @Test
    fun tokensFromFlutterAuthoriseTheRequestsUntilTheyExpire() {
        var token = "plain"
        var asked = 0
        start { engine, sent ->
            if (sent.method == "nudge_refresh_token") {
                // Counts the token requests, so the test can tell whether a token was reused or
                // asked for again.
                asked++
                engine.call("nudge_send_refresh_token", """{"token": "$token"}""", Answer())
            }
        }
        identify("tok")
        assertEquals(true, answer("nudge_send_opt", """{"opt": true}""").value)
        assertEquals("plain", authorizationOf("t1"))
        // Snapshot of the request count; a plain token with no expiry must cause another request
        // before the next track.
        val once = asked
        assertEquals("plain", authorizationOf("t2"))
        assertTrue("a token without exp is asked for again", asked > once)
        // After the token with an expiry is first used, the count must stay the same across the
        // next track, which shows it is cached.
        token = jwt
        assertEquals(jwt, authorizationOf("t3"))
        val withJwt = asked
        assertEquals(jwt, authorizationOf("t4"))
        assertEquals(withJwt, asked)
    }

    @Test
    fun authKeysFromFlutterFillTheCustomApiHeaders() {
        start { engine, sent ->
            if (sent.method == "nudge_auth_key") engine.call("nudge_send_auth_key", """{"key": "${(sent.message as Map<*, *>)["key"]}-secret"}""", Answer())
            if (sent.method == "nudge_refresh_token") engine.call("nudge_send_refresh_token", """{"token": "$jwt"}""", Answer())
        }
        identify("key")
        assertEquals(true, answer("nudge_send_key_opt", """{"opt": true}""").value)
        answer("nudge_track", """{"event": "open_offer"}""")
        // open_offer leads to a get/wallet call, and that call carries the custom headers.
        waitUntil { server.calls.any { it.path == "get/wallet" } }
        val wallet = server.calls.first { it.path == "get/wallet" }
        assertEquals("token-secret", wallet.headers["x-key"])
        assertEquals("device-secret", wallet.headers["x-device"])
    }
}
