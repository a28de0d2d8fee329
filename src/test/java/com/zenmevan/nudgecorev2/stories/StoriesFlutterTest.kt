/*
 * Checks the story tray when it is embedded as a view created through a Flutter engine that
 * FlutterTestSupport sets up inside an example host app. The engine creates the tray from a JSON
 * of creation params, and the test feeds in identify and track calls. It then reads what the SDK
 * sends back to the engine and the callbacks Flutter receives. One path makes the tray before the
 * event, so it fills when the event arrives. The other makes it after the campaign is recorded in
 * NudgeSessionData.nudgeStories, so it fills from that record. The viewer test follows a tap into
 * StoryActivity.
 */
package com.zenmevan.nudgecorev2.stories

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.example.host.ExampleApp
import com.zenmevan.nudgecore_v2.FlutterTestSupport
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The fixed 360 by 640 dp qualifier gives the tray a known screen to measure, and the size checks
 * below depend on that.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp")
class StoriesFlutterTest {
    @Test
    fun flutterTrayViewFillsAndTellsFlutterItsSize() {
        val engine = FlutterTestSupport.start(File("src/test/resources/campaigns/stories.json"))
        val host = FlutterTestSupport.activity
        // Clears the session's tag-to-campaign record so the tray cannot fill from an earlier
        // test's campaign, only from this test's event.
        NudgeSessionData.nudgeStories.clear()
        // The creation params carry the tray tag and the light and dark colours for title and
        // subtitle; the !! fails the test if the engine returns no view.
        val view = engine.view("NudgeStoryTrayView", """{"id": "home_stories", "titLM": "#D81B60", "titDM": "#FFFFFF", "subLM": "#1E88E5", "subDM": "#BBBBBB"}""", 1)!!
        host.screen.addView(view)
        FlutterTestSupport.identify("user-1")
        FlutterTestSupport.answer("nudge_track", """{"event": "open_home"}""")
        // The created view wraps the NudgeStoryTray as its first child, and the tray's first child
        // is the RecyclerView of items.
        val list = ((view as ViewGroup).getChildAt(0) as NudgeStoryTray).getChildAt(0) as RecyclerView
        // Waits until both story items are laid out and at least one visible-size message has gone
        // to the engine.
        waitUntil { list.childCount == 2 && engine.sent("nudge_story_visible").isNotEmpty() }
        assertEquals("News", list.getChildAt(1).findViewById<TextView>(R.id.story_item_title).text.toString())
        // The subtitle colour equals the subLM value passed in the creation params.
        assertEquals(0xFF1E88E5.toInt(), list.getChildAt(1).findViewById<TextView>(R.id.story_item_subtitle).currentTextColor)
        val size = engine.sent("nudge_story_visible").last() as Map<*, *>
        assertEquals("home_stories", size["TAG"])
        // Height is sent in dp as a Double, the pixel height divided by display density, while
        // width on the next line is compared in raw pixels.
        assertEquals(list.height / host.resources.displayMetrics.density.toDouble(), size["HEIGHT"])
        assertEquals(list.width, size["WIDTH"])
        // single() requires exactly one open callback to have reached Flutter in this test, and it
        // names the tray's tag.
        assertEquals("home_stories", (FlutterTestSupport.callbacks("NUDGE_EXPERIENCE_OPEN").single()["DATA"] as Map<*, *>)["COMPONENT_ID"])
    }

    /** A tray view Flutter makes once the event's campaign has been handled, filled from the campaign recorded for its tag. */
    private fun trayAfterEvent(user: String): RecyclerView {
        val engine = FlutterTestSupport.start(File("src/test/resources/campaigns/stories.json"))
        NudgeSessionData.nudgeStories.clear()
        FlutterTestSupport.identify(user)
        FlutterTestSupport.answer("nudge_track", """{"event": "open_home"}""")
        // Waits until the event's campaign is recorded under the tag, which is the state a tray
        // created later reads from.
        waitUntil { NudgeSessionData.nudgeStories["home_stories"] == "cmp_stories" }
        // Lets pending work run before the view is created, so the tray is made after the event
        // has been handled.
        FlutterTestSupport.settle()
        val view = engine.view("NudgeStoryTrayView", """{"id": "home_stories", "titLM": "#000000", "titDM": "#FFFFFF", "subLM": "#000000", "subDM": "#FFFFFF"}""", 1)!!
        FlutterTestSupport.activity.screen.addView(view)
        val list = ((view as ViewGroup).getChildAt(0) as NudgeStoryTray).getChildAt(0) as RecyclerView
        waitUntil { list.childCount == 2 }
        return list
    }

    @Test
    fun trayMadeAfterTheEventShowsItsStories() {
        val list = trayAfterEvent("user-2")
        assertEquals("News", list.getChildAt(1).findViewById<TextView>(R.id.story_item_title).text.toString())
        // Even a tray made after the event reports an open carrying its tag.
        assertEquals("home_stories", (FlutterTestSupport.callbacks("NUDGE_EXPERIENCE_OPEN").last()["DATA"] as Map<*, *>)["COMPONENT_ID"])
    }

    @Test
    fun viewerTellsFlutterTheStoryItOpensAndThatItCloses() {
        trayAfterEvent("user-3").getChildAt(1).performClick()
        var intent: Intent? = null
        // The tap starts the viewer from the host activity, so the intent is taken from that
        // activity's recorded started intents.
        waitUntil { shadowOf(FlutterTestSupport.activity).nextStartedActivity?.also { intent = it } != null }
        val viewer = Robolectric.buildActivity(StoryActivity::class.java, intent).setup()
        // The expected data for the second story's slide, used for both the open and the dismiss
        // checks.
        val story = mapOf("CAMPAIGN_ID" to "cmp_stories", "CAMPAIGN_NAME" to "Home stories", "DISPLAY_ID" to "story_b", "DISPLAY_NAME" to "News")
        waitUntil { FlutterTestSupport.callbacks("NUDGE_SLIDE_OPEN").isNotEmpty() }
        assertEquals(story, FlutterTestSupport.callbacks("NUDGE_SLIDE_OPEN").single()["DATA"])
        viewer.get().findViewById<View>(R.id.btn_close).performClick()
        // Runs the rest of the lifecycle after the close click; the dismiss callback is awaited
        // only after destroy.
        viewer.pause().stop().destroy()
        waitUntil { FlutterTestSupport.callbacks("NUDGE_SLIDE_DISMISS").isNotEmpty() }
        assertEquals(story, FlutterTestSupport.callbacks("NUDGE_SLIDE_DISMISS").single()["DATA"])
    }
}
