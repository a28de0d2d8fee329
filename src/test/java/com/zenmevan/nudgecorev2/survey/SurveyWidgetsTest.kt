/*
 * Walks the survey_widgets campaign through one question per widget type: single choice, multiple
 * choice, comment, a row inside a WidgetHost, a text choice, an emoji-style choice, and a closing
 * screen. Each step acts on the question shown, then waits for the title of the next one the
 * server sends. It checks colours and toasts along the way. Once the close button is gone, it
 * reads each root's posted answer record to confirm the value each widget sent.
 */
package com.zenmevan.nudgecorev2.survey

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.WidgetHost
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.survey.SurveyKit.click
import com.zenmevan.nudgecorev2.survey.SurveyKit.posted
import com.zenmevan.nudgecorev2.survey.SurveyKit.shown
import com.zenmevan.nudgecorev2.survey.SurveyKit.text
import com.zenmevan.nudgecorev2.survey.SurveyKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class SurveyWidgetsTest {
    /**
     * single() requires exactly one record without an "action" key for the root, which is its
     * answer record; its "answers" JSON array is turned into a list of strings in array order.
     */
    private fun answers(root: String) = posted(root).single { !it.has("action") }.getJSONArray("answers").let { a -> List(a.length()) { a.getString(it) } }

    /** Does [act] on the shown question and waits for the question the server sends next. */
    private fun step(next: String, act: () -> Unit) {
        act()
        until { text(next) != null }
    }

    @Test
    fun eachWidgetShowsItsPropsAndPostsItsAnswer() {
        SurveyKit.begin()
        SurveyKit.open("survey_widgets", "Pick a plan")
        // Title colour comes from the question's props; currentTextColor is compared as a parsed
        // ARGB int.
        assertEquals(Color.parseColor("#1A1A1A"), (text("Pick a plan") as TextView).currentTextColor)
        assertNotNull(text("Choose one"))
        // The image loads after the question shows, so the test waits for its drawable rather than
        // asserting at once.
        until { (shown { it is RoundedImageView } as RoundedImageView).drawable != null }
        // single and multiple choice refuse a submit with nothing chosen
        click("Submit")
        assertEquals("Select At least One Option", ShadowToast.getTextOfLatestToast())
        click("Basic")
        // A chosen option is drawn on a GradientDrawable filled with the selected colour.
        assertEquals(Color.parseColor("#22AA66"), (text("Basic")!!.background as GradientDrawable).color!!.defaultColor)
        step("Pick your games") { click("Submit") }
        // Without the reset the latest toast would still be the first one, and the next assertion
        // would pass even if no new toast were shown.
        ShadowToast.reset()
        click("Submit")
        assertEquals("Select At least One Option", ShadowToast.getTextOfLatestToast())
        // Multiple choice answers are posted in click order, so Spin comes before Quiz.
        step("Tell us more") { click("Spin"); click("Quiz"); click("Submit") }
        step("Your mood") { (shown { it is EditText } as EditText).setText("Great app"); click("Submit") }
        // This step answers the "Your mood" question: the fourth child (index 3) of the host's
        // last child row posts "4" as the r_mood answer.
        step("Rate the app") {
            val host = shown { it is WidgetHost } as ViewGroup
            (host.getChildAt(host.childCount - 1) as ViewGroup).getChildAt(3).performClick()
        }
        step("Thumbs?") { click("4") }
        // This choice on the thumbs question posts the answer "0".
        step("Thank you!") { click("\uD83D\uDC4E") }
        assertNotNull(text("See you soon"))
        click("Close")
        until { shown { it.id == com.zenmevan.nudgecorev2.R.id.close } == null }

        assertEquals(listOf("Basic"), answers("r_single"))
        assertEquals(listOf("Spin", "Quiz"), answers("r_multi"))
        assertEquals(listOf("Great app"), answers("r_comment"))
        assertEquals(listOf("4"), answers("r_mood"))
        assertEquals(listOf("4"), answers("r_rating"))
        assertEquals(listOf("0"), answers("r_thumbs"))
        // The closing screen posts no action record at all, not even an opening.
        assertTrue(SdkTestSupport.server.actionEvents.none { it.optString("root_id") == "r_thanks" })
    }
}
