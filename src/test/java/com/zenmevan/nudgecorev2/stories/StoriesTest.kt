/*
 * Exercises the native story tray and the StoryActivity viewer. tray() adds a tagged tray to the
 * host screen and fills it by tracking an event. viewer() taps an item and builds the viewer from
 * the intent the SDK starts. The tests then drive the viewer with clicks and synthetic swipes.
 * Results are checked on screen, in callbacks caught by the shared recorder, and in action events
 * the test server received, which arrive asynchronously and are polled. The last test builds the
 * viewer directly from an edited campaign to check paging past a story with no slides.
 */
package com.zenmevan.nudgecorev2.stories

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SegmentedProgressBar
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StoriesTest {
    /**
     * One server serves the whole class, and its actionEvents list gathers posts from every test,
     * so checks use containsAll or any rather than exact lists.
     */
    private val server = SdkTestSupport.server

    /** The host screen with a story tray tagged "home_stories", filled by the campaign that "open_home" triggers. */
    private fun tray(): NudgeStoryTray {
        val host = SdkTestSupport.start(File("src/test/resources/campaigns/stories.json"))
        // Clearing here also means a tray attached below fills only once the event's campaign
        // arrives.
        NudgeSessionData.nudgeStories.clear() // so the tray fills from this test's event, not on attach
        // The colour arguments are the light mode title and subtitle values checked later, and the
        // tag is the key the campaign is recorded under.
        val tray = NudgeStoryTray(host, titleTextLightMode = "#D81B60", subTitleTextLightMode = "#1E88E5").apply { tag = "home_stories" }
        (host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).addView(tray, 0)
        Nudge.getInstance().userIdentifier("user-1")
        // Tracks only after the user uid is stored, so the event runs for an identified user.
        waitUntil { FontRepository.current()?.userDetails()?.uid != null }
        Nudge.getInstance().track("open_home")
        // Two bound children means both stories of the campaign are shown.
        waitUntil { (tray.getChildAt(0) as RecyclerView).childCount == 2 }
        return tray
    }

    /**
     * position picks which story the viewer opens on.
     */
    private fun viewer(tray: NudgeStoryTray, position: Int): StoryActivity {
        (tray.getChildAt(0) as RecyclerView).getChildAt(position).performClick()
        var intent: Intent? = null
        // The cast assumes the tray was built with the host Activity as its context, whose
        // recorded intents hold the viewer start.
        waitUntil { shadowOf(tray.context as android.app.Activity).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(StoryActivity::class.java, intent).setup().get()
    }

    private fun StoryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun fling(view: View, dx: Float, dy: Float) {
        // Sends down, move and up 20 ms apart from (180, 300), moving half and then the whole of
        // dx and dy; dx = -150 gives x at 180, 105 and 30, a leftward swipe.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (a, f) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, a, 180 + dx * f, 300 + dy * f, 0))
        }
        // Runs the queued main-looper work so the gesture's handlers have acted before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Formats each posted action as root_id:action so the expected pairs can be compared as
     * strings.
     */
    private fun actions() = server.actionEvents.map { it.getString("root_id") + ":" + it.getString("action") }

    @Test
    fun trayFillsWithOneItemPerStoryInItsColoursAndReportsItself() {
        val tray = tray()
        val items = (tray.getChildAt(0) as RecyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        // Items appear in the campaign's order.
        assertEquals(listOf("Deals", "News"), items.map { it.findViewById<TextView>(R.id.story_item_title).text.toString() })
        assertEquals("What's new", items[1].findViewById<TextView>(R.id.story_item_subtitle).text.toString())
        // The title colour equals the titleTextLightMode passed in tray().
        assertEquals(0xFFD81B60.toInt(), items[0].findViewById<TextView>(R.id.story_item_title).currentTextColor)
        assertEquals(0xFF1E88E5.toInt(), items[0].findViewById<TextView>(R.id.story_item_subtitle).currentTextColor)
        val events = SdkTestSupport.recorder.events
        val open = events.filterIsInstance<NudgeUICallback>().last { it.action == NCM.NUDGE_EXPERIENCE_OPEN.name }.data!!
        assertEquals("home_stories", open["COMPONENT_ID"])
        assertEquals("cmp_stories", open["CAMPAIGN_ID"])
        // The size report is an internal callback sent after layout, so it is polled for.
        waitUntil { events.any { it is NudgeInternalCallback && it.action == "NUDGE_STORY_VISIBLE" } }
        val size = events.filterIsInstance<NudgeInternalCallback>().first { it.action == "NUDGE_STORY_VISIBLE" }.data!!
        // Here the height is reported in raw pixels, equal to the RecyclerView's height.
        assertEquals(tray.getChildAt(0).height, size["HEIGHT"])
        assertTrue((size["HEIGHT"] as Int) > 0)
    }

    @Test
    fun tappedStoryOpensTheViewerWhereSlidesStoriesAndCtaWorkAndActionsReachTheServer() {
        val story = viewer(tray(), 0)
        val bar = story.findViewById<SegmentedProgressBar>(R.id.segmentProgressBar)
        val image = story.findViewById<android.widget.ImageView>(R.id.story_imageview)
        assertEquals("Deals", story.text(R.id.storyTitle))
        // The first story has two slides.
        assertEquals(2, bar.segmentCount)
        // The slide image loads asynchronously.
        waitUntil { image.drawable != null }
        // The second slide carries the CTA, which the first does not.
        story.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("Shop now", story.text(R.id.tv_ctatext))
        assertTrue(story.findViewById<View>(R.id.tv_ctatext).isShown)
        story.findViewById<View>(R.id.tv_ctatext).performClick()
        // Clicking the CTA starts an activity whose data is the CTA link.
        assertEquals("https://shop.example.com/deals", shadowOf(story).nextStartedActivity.dataString)
        story.findViewById<View>(R.id.btn_previous).performClick()
        // Back on the first slide, the CTA is hidden again.
        assertEquals(View.GONE, story.findViewById<View>(R.id.tv_ctatext).visibility)
        // A leftward swipe over the next control moves to the next story, whose slide shows the
        // media player.
        fling(story.findViewById(R.id.btn_next), -150f, 0f)
        assertEquals("News", story.text(R.id.storyTitle))
        assertEquals(View.VISIBLE, story.findViewById<View>(R.id.story_media_player).visibility)
        // A rightward swipe returns to the previous story.
        fling(story.findViewById(R.id.btn_next), 150f, 0f)
        assertEquals("Deals", story.text(R.id.storyTitle))
        story.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(story.isFinishing)
        // The expected server actions; containsAll ignores their order and any extra entries.
        val sent = listOf("story_a:OPENED", "story_a:CTA_CLICKED", "story_a:SWIPE_LEFT", "story_b:OPENED", "story_b:SWIPE_RIGHT")
        waitUntil { actions().containsAll(sent) }
    }

    @Test
    fun slideDrawsItsWidgetsAboveTheHalvesAndTheirClicksWorkAsItsCta() {
        val story = viewer(tray(), 0)
        val page = story.findViewById<ViewGroup>(R.id.flPageBuilder)
        // Widgets are added to the page builder asynchronously and are found by their tags.
        waitUntil { page.findViewWithTag<View>("nudge_a_btn") != null }
        assertEquals("Pre-order today", page.findViewWithTag<TextView>("nudge_a_txt").text.toString())
        // A finger's tap on the widget button, through the window.
        val button = page.findViewWithTag<View>("nudge_a_btn")
        // The tap goes through the window's decor view at the button's centre, so normal hit
        // testing has to deliver it to the widget rather than to the views under it.
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            story.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, it, at[0] + button.width / 2f, at[1] + button.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://shop.example.com/reserve", shadowOf(story).nextStartedActivity.dataString)
        story.findViewById<View>(R.id.btn_next).performClick()
        // Moving to the next slide removes the previous slide's widgets.
        assertEquals(0, page.childCount)
        // The server must receive a CTA_CLICKED carrying the widget's id.
        waitUntil { server.actionEvents.any { it.getString("widget_id") == "a1" && it.getString("action") == "CTA_CLICKED" } }
    }

    @Test
    fun viewerClosesPastEitherEndAndOnACloseCta() {
        val tray = tray()
        val last = viewer(tray, 1)
        // Opened on the last story, the second next click goes past that story's end and closes
        // the viewer.
        repeat(2) { last.findViewById<View>(R.id.btn_next).performClick() }
        assertTrue(last.isFinishing)
        val first = viewer(tray, 0)
        // Previous on the first story's opening slide also closes the viewer.
        first.findViewById<View>(R.id.btn_previous).performClick()
        assertTrue(first.isFinishing)
        val cta = viewer(tray, 1)
        cta.findViewById<View>(R.id.btn_next).performClick()
        // The second story's second slide carries a CTA labelled Close.
        assertEquals("Close", cta.text(R.id.tv_ctatext))
        cta.findViewById<View>(R.id.tv_ctatext).performClick()
        assertTrue(cta.isFinishing)
        waitUntil { actions().contains("story_b:CTA_CLICKED") }
    }

    @Test
    fun pagingPassesOverAStoryWithNoSlidesInEitherDirection() {
        val file = File("src/test/resources/campaigns/stories.json")
        SdkTestSupport.start(file)
        // Edits the first campaign: copies the second story as story_e with an empty widgets array
        // in its first variant, and places it between the other two, so the root becomes Deals,
        // Empty, News.
        val task = JSONObject(file.readText()).getJSONArray("campaigns").getJSONObject(0)
        val (deals, news) = task.getJSONArray("root").let { it.getJSONObject(0) to it.getJSONObject(1) }
        val empty = JSONObject(news.toString()).put("id", "story_e").put("name", "Empty")
        empty.getJSONArray("variants").getJSONObject(0).put("widgets", JSONArray())
        task.put("root", JSONArray().put(deals).put(empty).put(news))
        // Remembers the recorder size so only this test's slide opens are read.
        val before = SdkTestSupport.recorder.events.size
        // Starts the viewer directly on index 2 of the edited root, the News story, without going
        // through a tray.
        val intent = Intent().putExtra("completeJSON", task.toString()).putExtra("storyArrayPosition", 2)
        val story = Robolectric.buildActivity(StoryActivity::class.java, intent).setup().get()
        // Previous from News passes over the empty story and lands on Deals.
        story.findViewById<View>(R.id.btn_previous).performClick()
        assertEquals("Deals", story.text(R.id.storyTitle))
        // Two next clicks end back on News, again without stopping on the empty story.
        repeat(2) { story.findViewById<View>(R.id.btn_next).performClick() }
        assertEquals("News", story.text(R.id.storyTitle))
        val opened = SdkTestSupport.recorder.events.drop(before).filterIsInstance<NudgeUICallback>()
            .filter { it.action == NCM.NUDGE_SLIDE_OPEN.name }.map { it.data!!["DISPLAY_ID"] }
        // The open sequence shows story_e was never opened.
        assertEquals(listOf("story_b", "story_a", "story_b"), opened)
    }
}
