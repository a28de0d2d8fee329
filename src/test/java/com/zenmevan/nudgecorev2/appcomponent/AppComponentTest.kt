/*
 * Tests app components in an Android host without Flutter. The banner campaign fills every view
 * tagged offer_slot, including nested views and ones added later. Buttons inside it route by type
 * to a link, an event, a streak repair, another root or closing. texts gathers the strings of all
 * TextViews under a view, so the tests can wait for the offer JSON to appear. opened picks the
 * recorded open callbacks for one label.
 */
package com.zenmevan.nudgecorev2.appcomponent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import com.zenmevan.nudgecorev2.support.TestHostActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every TextView under [v] with its text. */
fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppComponentTest {
    // The text the banner shows once its API data for cmp_banner is filled in.
    private val offer = """{"title":"Offer for cmp_banner","code":"WELCOME10"}"""

    private fun opened(label: String) = SdkTestSupport.recorder.events.filterIsInstance<NudgeUICallback>()
        .filter { it.action == NCM.NUDGE_EXPERIENCE_OPEN.name && it.data!!["COMPONENT_ID"] == label }

    /** The host shows the banner campaign; [before] adds host views first. */
    private fun showBanner(before: (TestHostActivity) -> Unit = {}): TestHostActivity {
        val host = SdkTestSupport.start(File("src/test/resources/campaigns/appcomponent.json"))
        Nudge.getInstance().userIdentifier("ac-user")
        waitUntil { FontRepository.current()?.userDetails()?.uid != null }
        before(host)
        // Tracked only after identification; waiting on the offer text inside offer_slot makes
        // sure the banner has rendered.
        Nudge.getInstance().track("show_banner")
        waitUntil { offer in texts(host.window.decorView.findViewWithTag("offer_slot")) }
        return host
    }

    @Test
    fun componentShowsInEveryTaggedHostViewWithItsApisFilledIn() {
        lateinit var nested: FrameLayout
        var before = 0
        val host = showBanner { h ->
            before = opened("offer_slot").size
            nested = FrameLayout(h).apply { tag = "offer_slot" }
            (h.findViewById<ViewGroup>(0x7f0a9001)).addView(FrameLayout(h).apply { addView(nested) })
        }
        waitUntil { offer in texts(nested) }
        // Two opens are expected, one for the host's own slot and one for the nested view, both
        // reporting root_banner.
        assertEquals(2, opened("offer_slot").size - before)
        assertEquals("root_banner", opened("offer_slot").last().data!!["DISPLAY_ID"])
        assertTrue(server.calls.any { it.path == "get/offer_details" && it.query["cmp"] == "cmp_banner" })
        assertTrue(server.calls.any { it.path == "get/gone" })

        // A component added after the banner shows still gets it, while one with an unused tag
        // reports hidden, and that is the only hidden report.
        val late = NudgeAppComponent(host).apply { tag = "offer_slot" }
        val unknown = NudgeAppComponent(host).apply { tag = "no_such_slot" }
        host.findViewById<ViewGroup>(0x7f0a9001).apply { addView(late); addView(unknown) }
        waitUntil { offer in texts(late) }
        val hidden = SdkTestSupport.recorder.events.filterIsInstance<NudgeUICallback>().filter { it.action == NCM.NUDGE_EXPERIENCE_HIDDEN.name }
        assertEquals(listOf(mapOf("tag" to "no_such_slot")), hidden.map { it.data })
    }

    @Test
    fun clicksRouteByType() {
        val host = showBanner()
        val slot = host.window.decorView.findViewWithTag<View>("offer_slot")
        // Each button is found by the tag nudge_ followed by its widget id.
        fun tap(id: String) = assertTrue(slot.findViewWithTag<View>("nudge_$id").performClick())
        val app = shadowOf(RuntimeEnvironment.getApplication())

        tap("btn_link")
        // btn_link starts an ACTION_VIEW activity.
        waitUntil { app.peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)

        tap("btn_event")
        waitUntil { server.events.any { it.optString("name") == "banner_tapped" } }

        tap("btn_repair")
        // The map is read under its own lock; repair must record repaired for cmp_banner and POST
        // to get/streak_repair.
        waitUntil { synchronized(NudgeSessionData.taskStatus) { NudgeSessionData.taskStatus["cmp_banner"] }?.contains("repaired") == true }
        assertTrue(server.calls.any { it.method == "POST" && it.path == "get/streak_repair" })

        tap("btn_root")
        // btn_root opens root_more, and the server gets an OPENED action for it.
        waitUntil { "More offers" in texts(host.window.decorView) }
        assertTrue(server.actionEvents.any { it.optString("root_id") == "root_more" && it.optString("action") == "OPENED" })

        tap("btn_close")
        // Closing hides the slot, and every tapped button is reported as CTA_CLICKED; the ids are
        // sorted so the order of reports does not matter.
        waitUntil { slot.visibility == View.GONE }
        waitUntil { server.actionEvents.filter { it.optString("action") == "CTA_CLICKED" }.map { it.optString("widget_id") }.sorted() ==
            listOf("btn_close", "btn_event", "btn_link", "btn_repair", "btn_root") }
    }
}
