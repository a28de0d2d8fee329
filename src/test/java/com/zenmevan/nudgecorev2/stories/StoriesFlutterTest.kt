package com.zenmevan.nudgecorev2.stories

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.example.host.ExampleApp
import com.zenmevan.nudgecore_v2.FlutterTestSupport
import com.zenmevan.nudgecore_v2.FlutterTestSupport.waitUntil
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp")
class StoriesFlutterTest {
    @Test
    fun flutterTrayViewFillsAndTellsFlutterItsSize() {
        val engine = FlutterTestSupport.start(File("src/test/resources/campaigns/stories.json"))
        val host = FlutterTestSupport.activity
        val view = engine.view("NudgeStoryTrayView", """{"id": "home_stories", "titLM": "#D81B60", "titDM": "#FFFFFF", "subLM": "#1E88E5", "subDM": "#BBBBBB"}""", 1)!!
        host.screen.addView(view)
        FlutterTestSupport.identify("user-1")
        FlutterTestSupport.answer("nudge_track", """{"event": "open_home"}""")
        val list = ((view as ViewGroup).getChildAt(0) as NudgeStoryTray).getChildAt(0) as RecyclerView
        waitUntil { list.childCount == 2 && engine.sent("nudge_story_visible").isNotEmpty() }
        assertEquals("News", list.getChildAt(1).findViewById<TextView>(R.id.story_item_title).text.toString())
        assertEquals(0xFF1E88E5.toInt(), list.getChildAt(1).findViewById<TextView>(R.id.story_item_subtitle).currentTextColor)
        val size = engine.sent("nudge_story_visible").last() as Map<*, *>
        assertEquals("home_stories", size["TAG"])
        assertEquals(list.height / host.resources.displayMetrics.density.toDouble(), size["HEIGHT"])
        assertEquals(list.width, size["WIDTH"])
        assertEquals("home_stories", (FlutterTestSupport.callbacks("NUDGE_EXPERIENCE_OPEN").single()["DATA"] as Map<*, *>)["COMPONENT_ID"])
    }
}
