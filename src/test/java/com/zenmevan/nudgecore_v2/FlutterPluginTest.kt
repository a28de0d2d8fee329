/*
 * Drives the Flutter plugin through its method and message channels against the test server, with
 * one scenario per test. The scenarios cover initialising, identifying, tracking, user details,
 * sign-out, clearing nudges, tooltips, leads, deep links and error answers. Each test calls start
 * to get a fresh activity and engine, while the SDK and the server live on for the whole JVM.
 * Assertions therefore pick the last matching server record or count from a snapshot taken first.
 * answer waits for the plugin's reply, and waitUntil pumps the main looper until asynchronous work
 * shows on the server or in the callbacks sent to the engine.
 */
package com.zenmevan.nudgecore_v2

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.zenmevan.example.host.ExampleApp
import com.zenmevan.nudgecore_v2.FlutterTestSupport.answer
import com.zenmevan.nudgecore_v2.FlutterTestSupport.callbacks
import com.zenmevan.nudgecore_v2.FlutterTestSupport.engine
import com.zenmevan.nudgecore_v2.FlutterTestSupport.identify
import com.zenmevan.nudgecore_v2.FlutterTestSupport.server
import com.zenmevan.nudgecore_v2.FlutterTestSupport.settle
import com.zenmevan.nudgecore_v2.FlutterTestSupport.shown
import com.zenmevan.nudgecore_v2.FlutterTestSupport.start
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.repository.FontRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp")
class FlutterPluginTest {
    /**
     * Takes the latest record with this name, since an earlier test may have sent the same name.
     */
    private fun event(name: String) = server.events.lastOrNull { it.optString("name") == name }

    /**
     * Maps an external id to the uid the server assigned, or null until that identify has reached
     * the server.
     */
    private fun uid(extId: String) = server.users.values.firstOrNull { it.optString("client_ext_id") == extId }?.getString("uid")

    /** Starts the tour; Flutter answers the plugin's request for the widget's bounds and the tooltip shows. */
    private fun showTooltip(y: Int) {
        answer("nudge_track", """{"event": "start_tour"}""")
        // Waiting here makes sure the plugin has a pending bounds request before Flutter's reply
        // below is sent.
        waitUntil { engine.sent("capture_target_details").isNotEmpty() }
        var reply: Any? = null
        // Replies as Flutter would, with a 160 by 48 box at x 40 and the given y, and the plugin
        // acknowledges with true.
        engine.message("dataCallbackNudge", """{"message_type": "SEND_TARGET_DETAILS", "data": {"label": "flutter_buy", "x": 40.0, "y": $y.0, "width": 160.0, "height": 48.0}}""") { reply = it }
        assertEquals(true, reply)
        waitUntil { shown("Tap to buy") != null }
    }

    @Test
    fun platformVersionIsTheAndroidRelease() {
        start()
        // The plugin answers with the Android prefix followed by the release string.
        assertEquals("Android ${Build.VERSION.RELEASE}", answer("getPlatformVersion").value)
    }

    @Test
    fun initialiseStartsTheSdkOnceAndTellsFlutter() {
        start()
        // This engine started the SDK; a later nudge_initialise must neither start it again nor
        // send a second NUDGE_INITIALISED.
        val first = FlutterTestSupport.first
        assertEquals(1, callbacks("NUDGE_INITIALISED", first).size)
        assertTrue(server.calls.any { it.path == "config" && it.headers["apikey"] == "flutter-key" })
        // A repeated initialise with another key still answers true and updates the region, yet
        // the checks after settle find one init request and one NUDGE_INITIALISED over both
        // engines.
        assertEquals(true, answer("nudge_initialise", """{"apiKey": "other-key", "region": "US"}""").value)
        assertEquals(Region.US, NudgeSessionData.region)
        settle()
        assertEquals(1, server.inits.size)
        assertEquals(1, setOf(first, engine).sumOf { callbacks("NUDGE_INITIALISED", it).size })
        // Restores the original key and region for later tests in this JVM.
        answer("nudge_initialise", """{"apiKey": "flutter-key", "region": "IN"}""")
    }

    @Test
    fun identifySendsTheUserAndFlutterHearsOfIt() {
        start()
        // The extra text is spliced into the identify JSON; score sent as 4.0 reaches the server
        // as the integer 4, while 2.5 stays a double.
        identify("ada", """, "name": "Ada", "email": "ada@example.com", "properties": {"age": 30, "score": 4.0, "rate": 2.5, "vip": true}""")
        val ada = server.users.values.first { it.optString("client_ext_id") == "ada" }
        assertEquals("ada@example.com", ada.getString("email"))
        assertEquals(4, ada.getJSONObject("props_num").get("score"))
        assertEquals(2.5, ada.getJSONObject("props_num").get("rate"))
        assertEquals(true, ada.getJSONObject("props_bool").get("vip"))
        identify("bob")
        // A second identify replaces the user stored on the device.
        assertEquals(uid("bob"), FontRepository.getInstance()!!.getUserDetails()!!.uid)
    }

    @Test
    fun trackSendsTheEventAndRoutesTheCampaignTheServerTriggers() {
        start()
        identify("trk")
        // count 2.0 lands in props_num as 2, and page lands in props_text.
        answer("nudge_track", """{"event": "browse", "properties": {"page": "home", "count": 2.0}}""")
        waitUntil { event("browse") != null }
        assertEquals(2, event("browse")!!.getJSONObject("props_num").get("count"))
        assertEquals("home", event("browse")!!.getJSONObject("props_text").get("page"))
        // The server triggers cmp_offer for open_offer, and the plugin reports it to Flutter as
        // NUDGE_EXPERIENCE_OPEN.
        answer("nudge_track", """{"event": "open_offer"}""")
        waitUntil { callbacks("NUDGE_EXPERIENCE_OPEN").any { (it["DATA"] as Map<*, *>)["CAMPAIGN_ID"] == "cmp_offer" } }
        assertTrue(callbacks("NUDGE_TRACK_EVENT").any { (it["DATA"] as Map<*, *>)["event"] == "open_offer" })
        // Pressing back closes the experience, and Flutter gets NUDGE_EXPERIENCE_DISMISS for the
        // same campaign.
        FlutterTestSupport.activity.onBackPressed()
        waitUntil { callbacks("NUDGE_EXPERIENCE_DISMISS").any { (it["DATA"] as Map<*, *>)["CAMPAIGN_ID"] == "cmp_offer" } }
    }

    @Test
    fun userDetailsReachFlutterAsAMap() {
        start()
        identify("dee", """, "name": "Dee", "properties": {"plan": "gold"}""")
        // The details arrive as a map, with text properties grouped under props_text.
        val details = answer("nudge_get_user_details").value as Map<*, *>
        assertEquals("Dee", details["name"])
        assertEquals(mapOf("plan" to "gold"), details["props_text"])
        assertEquals(FontRepository.getInstance()!!.getUserDetails()!!.uid, details["uid"])
        identify("eve", """, "name": "Eve"""")
        assertEquals("Eve", (answer("nudge_get_user_details").value as Map<*, *>)["name"])
    }

    @Test
    fun signOutForgetsTheUserOnTheDevice() {
        start()
        identify("out")
        settle()
        // Counts server calls first, so the assertion below can show that sign-out made no
        // request.
        val requests = server.calls.size
        assertEquals(true, answer("nudge_user_sign_out").value)
        waitUntil { FontRepository.getInstance()!!.getUserDetails() == null }
        assertEquals(emptyList<String>(), server.calls.drop(requests).map { it.path })
        // With no user stored, user details fail with USER_DETAILS_ERROR until the next identify.
        assertEquals("USER_DETAILS_ERROR", answer("nudge_get_user_details").code)
        identify("back", """, "name": "Back"""")
        assertEquals("Back", (answer("nudge_get_user_details").value as Map<*, *>)["name"])
    }

    @Test
    fun clearNudgesClosesTheShownNudge() {
        start()
        identify("clr")
        // Clearing when nothing is shown still answers true.
        assertEquals(true, answer("nudge_clear_nudges").value)
        showTooltip(100)
        assertEquals(true, answer("nudge_clear_nudges").value)
        waitUntil { shown("Tap to buy") == null }
    }

    @Test
    fun targetDetailsFromFlutterPlaceTheTooltipBelowTheWidget() {
        start()
        identify("tip")
        showTooltip(300)
        // The capture request named the label that the campaign targets.
        assertEquals("flutter_buy", (engine.sent("capture_target_details").last() as Map<*, *>)["LABEL"])
        val at = IntArray(2).also { shown("Tap to buy")!!.getLocationOnScreen(it) }
        // The widget spans y 300 to 348 (300 + 48), so a tooltip placed below it must start at 348
        // or lower on screen.
        assertTrue("tooltip text at y=${at[1]}", at[1] >= 348)
        answer("nudge_clear_nudges")
        waitUntil { shown("Tap to buy") == null }
    }

    @Test
    fun addLeadsSendsEveryLeadWithAnId() {
        start()
        identify("ref")
        // Three leads are sent, and the middle one has no externalId; only the two with ids reach
        // the server, in their order.
        answer("nudge_add_leads", """{"leads": [{"externalId": "f1", "name": "Bob", "phoneNumber": "999", "properties": {"source": "invite", "n": 3.0}},
            {"name": "No id"}, {"externalId": "f2", "email": "f2@example.com"}]}""")
        waitUntil { server.leads.isNotEmpty() }
        val refs = server.leads.last().getJSONArray("referees")
        assertEquals(2, refs.length())
        assertEquals("999", refs.getJSONObject(0).getString("phone"))
        // n sent as 3.0 is stored as the integer 3.
        assertEquals(3, refs.getJSONObject(0).getJSONObject("props_num").get("n"))
        assertEquals("f2@example.com", refs.getJSONObject(1).getString("email"))
    }

    @Test
    fun deepLinksReachFlutterAndStayReadable() {
        start()
        // The last path segment is the socket id and the segments before it form the screenshot
        // token, so the second link yields the token a/b.
        for ((url, token, socket) in listOf(Triple("https://zenmevan.com/tok1/sock1", "tok1", "sock1"), Triple("https://zenmevan.com/a/b/sock2", "a/b", "sock2"))) {
            engine.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            val link = mapOf("screenshotToken" to token, "socketId" to socket, "url" to url)
            // Each link is pushed to Flutter as onDeepLink and is also kept for getDeepLinkData.
            assertEquals(link, engine.sent("onDeepLink").last())
            assertEquals(link, answer("getDeepLinkData").value)
        }
    }

    @Test
    fun facadeForHostCodeTakesTheSamePaths() {
        start()
        // The Kotlin facade for host code is checked over the same paths as the channel: identify,
        // track, addLeads and signOut.
        NudgeFlutter.identify("nat", "Nat", null, null, null, mapOf("age" to 40.0))
        // Waits until the server knows nat and the local uid matches, so the track below belongs
        // to this user.
        waitUntil { uid("nat").let { it != null && it == FontRepository.getInstance()!!.getUserDetails()?.uid } }
        NudgeFlutter.track("native_event", mapOf("n" to 1.0))
        waitUntil { event("native_event") != null }
        assertEquals(1, event("native_event")!!.getJSONObject("props_num").get("n"))
        var outcome: String? = null
        // outcome stays null until one lambda fires; success stores ok and failure stores its
        // message.
        NudgeFlutter.addLeads(listOf(Nudge.NudgeReferralLead("nl1", name = "Nel")), { outcome = "ok" }, { outcome = it })
        waitUntil { outcome != null }
        assertEquals("ok", outcome)
        assertEquals("nl1", server.leads.last().getJSONArray("referees").getJSONObject(0).getString("ext_id"))
        NudgeFlutter.signOut()
        waitUntil { FontRepository.getInstance()!!.getUserDetails() == null }
    }

    @Test
    fun missingArgumentsAnswerInvalidArguments() {
        start()
        // Calling each method with an empty object answers INVALID_ARGUMENTS with that method's
        // own message.
        mapOf("nudge_initialise" to "API key is required", "nudge_user_identify" to "External ID is required",
            "nudge_track" to "Event name is required", "nudge_send_refresh_token" to "Token is required",
            "nudge_send_auth_key" to "Key is required", "nudge_send_opt" to "Opt is required",
            "nudge_send_key_opt" to "Opt is required", "nudge_add_leads" to "Leads are required").forEach { (method, message) ->
            val a = answer(method, "{}")
            assertEquals("$method ${a.value}", "INVALID_ARGUMENTS", a.code)
            assertEquals(message, a.value)
        }
        // A blank event name and an empty leads list are refused the same way.
        assertEquals("INVALID_ARGUMENTS", answer("nudge_track", """{"event": ""}""").code)
        assertEquals("INVALID_ARGUMENTS", answer("nudge_add_leads", """{"leads": []}""").code)
    }

    @Test
    fun callsAndMessagesTheSdkCannotServeAreAnsweredAndDropped() {
        start()
        val requests = server.calls.size
        // An unknown method is answered with notImplemented.
        assertEquals("NOT_IMPLEMENTED", answer("nudge_unknown").code)
        // A JSON array where an object is expected fails the call with METHOD_CALL_ERROR instead
        // of throwing.
        assertEquals("METHOD_CALL_ERROR", answer("nudge_track", """["open_offer"]""").code)
        // An unknown type, SEND_TARGET_DETAILS without data, SEND_ALL_COMPONENTS with empty data
        // and a bare array are each still acknowledged with true.
        for (message in listOf("""{"message_type": "OTHER"}""", """{"message_type": "SEND_TARGET_DETAILS"}""", """{"message_type": "SEND_ALL_COMPONENTS", "data": {}}""", "[]")) {
            var reply: Any? = null
            engine.message("dataCallbackNudge", message) { reply = it }
            assertEquals(message, true, reply)
        }
        settle()
        // None of these messages led to a track or pages request.
        assertTrue(server.calls.drop(requests).none { it.path == "track" || it.path.startsWith("pages") })
    }

    @Test
    fun onlyViewIntentsWithALinkCountAndOddLinksStillParse() {
        start()
        // Before any link arrives, getDeepLinkData returns null.
        assertNull(answer("getDeepLinkData").value)
        engine.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://offer/7")))
        // With offer as the host, 7 is the only path segment, so it becomes the socket id and the
        // token is reported as the text null.
        assertEquals(mapOf("screenshotToken" to "null", "socketId" to "7", "url" to "app://offer/7"), answer("getDeepLinkData").value)
        val sent = engine.sent("onDeepLink").size
        // An ACTION_SEND intent and a VIEW intent without data send nothing to Flutter.
        engine.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://zenmevan.com/x/y")))
        engine.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(sent, engine.sent("onDeepLink").size)
        engine.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://zenmevan.com/tok/")))
        // The trailing slash leaves no socket segment, so tok becomes the token and the socket id
        // is a fixed message.
        assertEquals(mapOf("screenshotToken" to "tok", "socketId" to "No socket ID found", "url" to "https://zenmevan.com/tok/"), answer("getDeepLinkData").value)
    }
}
