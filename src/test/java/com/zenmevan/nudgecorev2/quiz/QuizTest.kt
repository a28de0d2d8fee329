/*
 * Drives the quiz experience end to end under Robolectric. Each test starts the SDK against a
 * campaign data file, identifies a user and tracks an event. It then catches each screen the SDK
 * starts as a recorded intent and builds that screen by hand, since the started intents are only
 * recorded here. openQuiz hands its QuizActivity to the next click, launched turns the next
 * recorded intent into the expected screen, and quizEvents reads the shared recorder to check open
 * and dismiss reports. The rules, question, result and reward screens are checked through view
 * ids, labels and finishing state.
 */
package com.zenmevan.nudgecorev2.quiz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeQuizCallback
import com.zenmevan.nudgecorev2.experiences.quiz.components.CircleProgressBar
import com.zenmevan.nudgecorev2.experiences.quiz.components.CircularTimer
import com.zenmevan.nudgecorev2.experiences.quiz.components.OptionTextView
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizActivity
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizScreenActivity
import com.zenmevan.nudgecorev2.experiences.quiz.core.ResultActivity
import com.zenmevan.nudgecorev2.experiences.quiz.core.RewardActivity
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    /**
     * Takes the oldest intent the application has started but not yet consumed, or null if none is
     * queued; each call removes it, so null right after a click means that click started no
     * further screen.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits for the SDK to start [type] and creates it as the system would. */
    private fun <T : Activity> launched(type: Class<T>): T {
        var intent: Intent? = null
        // Polls with the main looper and IO threads running until the SDK has queued an intent,
        // since screens are started from background work; fails once the support timeout runs out.
        SdkTestSupport.waitUntil { intent = started(); intent != null }
        // Compares the component's class name so a wrong screen fails here rather than at a later
        // view lookup.
        assertEquals(type.name, intent!!.component!!.className)
        // setup drives create, start and resume, so the views exist before the caller clicks them.
        return Robolectric.buildActivity(type, intent).setup().get()
            .also { assertNull((it as AppCompatActivity).supportActionBar) } // each screen holds its own header
    }

    private fun openQuiz(event: String): QuizActivity {
        // Loads the quiz campaigns and builds a host activity; the server and SDK are shared by
        // the class, so only the first call in it starts the server.
        SdkTestSupport.start(File("src/test/resources/campaigns/quiz.json"))
        Nudge.getInstance().userIdentifier("quiz-user")
        // Waits until the identifier has reached the repository as the user uid, so the track call
        // below runs after identification has been applied.
        SdkTestSupport.waitUntil { FontRepository.current()?.userDetails()?.uid != null }
        Nudge.getInstance().track(event)
        return launched(QuizActivity::class.java)
    }

    /**
     * Keeps only quiz callbacks whose action string equals the enum constant's name; the recorder
     * keeps events across tests in the class, so callers read last() or compare with a count taken
     * earlier.
     */
    private fun quizEvents(action: NCM) = SdkTestSupport.recorder.events.filterIsInstance<NudgeQuizCallback>().filter { it.action == action.name }

    /**
     * performClick returns true only when a click listener ran, so a control with no handler fails
     * the assertion.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    private fun nextLabel(screen: Activity) = screen.findViewById<TextView>(R.id.btnNext).text.toString()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Returns the current question text followed by each option label in layout order; every child
     * of the option container is cast to OptionTextView, so a child of another type would throw.
     */
    private fun page(screen: Activity): List<String> {
        val options = screen.findViewById<android.view.ViewGroup>(R.id.llOptionView)
        return listOf(text(screen, R.id.tvQuizQuestion)) + (0 until options.childCount).map { (options.getChildAt(it) as OptionTextView).text.toString() }
    }

    @Test
    fun quizCampaignOpensItsRulesScreenAndBackDismissesIt() {
        val quiz = openQuiz("open_quiz")
        // The open callback carries only the campaign id; last() skips opens recorded by earlier
        // tests in the class.
        assertEquals(mapOf("campaign_id" to "cmp_quiz"), quizEvents(NCM.NUDGE_EXPERIENCE_OPEN).last().data)
        assertTrue(quiz.findViewById<View>(R.id.tvGotoQuizPage).isShown)
        // Closing the rules screen must report a dismiss for the same campaign and finish the
        // activity.
        click(quiz, R.id.btnClose)
        assertEquals(mapOf("campaign_id" to "cmp_quiz"), quizEvents(NCM.NUDGE_EXPERIENCE_DISMISS).last().data)
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun questionScreenShowsFourOptionsProgressAndTimerAndNextWalksToTheResult() {
        click(openQuiz("open_quiz"), R.id.tvGotoQuizPage)
        // Going to the quiz page starts a separate question screen, caught from its recorded
        // intent.
        val screen = launched(QuizScreenActivity::class.java)
        val options = screen.findViewById<android.view.ViewGroup>(R.id.llOptionView)
        assertEquals(4, (0 until options.childCount).count { options.getChildAt(it) is OptionTextView })
        assertTrue(screen.findViewById<CircleProgressBar>(R.id.circularProgress).isShown)
        assertTrue(screen.findViewById<CircularTimer>(R.id.circularTimer).isShown)
        // The first page is the question followed by its four options, in order.
        assertEquals(listOf("2 + 2?", "3", "4", "5", "6"), page(screen))
        val last = options.getChildAt(3) // the option list scrolls to the fourth
        // Asks the scrolling parent to bring the fourth option into view, then runs the queued
        // layout so the visibility check below sees its final position.
        last.requestRectangleOnScreen(android.graphics.Rect(0, 0, last.width, last.height), true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(last.height > 0 && last.getGlobalVisibleRect(android.graphics.Rect()))
        // Previous is clicked on the first page before next; the page read after next is the
        // second question, so previous did not move below the first page.
        click(screen, R.id.btnPrev)
        click(screen, R.id.btnNext)
        // The middle of the three pages still labels the button "Next", and no screen starts while
        // pages remain.
        assertEquals("Next", nextLabel(screen))
        assertEquals(listOf("Capital of France?", "Rome", "Paris", "Oslo", "Bern"), page(screen))
        assertNull(started())
        click(screen, R.id.btnNext)
        // On the last page the label switches to the claim text, and turning to that page still
        // starts nothing.
        assertEquals("CLAIM REWARD", nextLabel(screen))
        assertNull(started())
        // Only the click on the last page starts the result screen.
        click(screen, R.id.btnNext)
        val result = launched(ResultActivity::class.java)
        // The result screen shows the campaign's reward text and coupon code.
        assertEquals(listOf("10% off", "QUIZ10"), listOf(text(result, R.id.tvRewards), text(result, R.id.tvCouponCode)))
    }

    /** A one-question quiz: its only page is the last, so next opens the result at once; the result's back dismisses the last quiz once. */
    @Test
    fun resultAndRewardScreensCloseWithTheirBackControls() {
        // This event triggers a different, one-question campaign, whose dismiss is later reported
        // as cmp_quick.
        click(openQuiz("open_quick_quiz"), R.id.tvGotoQuizPage)
        val screen = launched(QuizScreenActivity::class.java)
        // With a single page, the button already shows the final label.
        assertEquals("GET IT", nextLabel(screen))
        click(screen, R.id.btnNext)
        val result = launched(ResultActivity::class.java)
        click(result, R.id.tvMyRewards)
        val rewards = launched(RewardActivity::class.java)
        assertTrue(rewards.findViewById<View>(R.id.backtoHome).isShown)
        // Counts the dismisses so far, so only those after the reward screen closes are compared.
        val before = quizEvents(NCM.NUDGE_EXPERIENCE_DISMISS).size
        // Closing the reward screen finishes only that screen and reports no dismiss.
        click(rewards, R.id.backtoHomeIcon)
        assertTrue(rewards.isFinishing)
        assertEquals(before, quizEvents(NCM.NUDGE_EXPERIENCE_DISMISS).size) // the result screen is still shown
        click(result, R.id.tvBackToHome)
        assertTrue(result.isFinishing)
        // Exactly one dismiss follows, for the quick campaign, and it comes from the result
        // screen's back control.
        assertEquals(listOf("cmp_quick"), quizEvents(NCM.NUDGE_EXPERIENCE_DISMISS).drop(before).map { it.data!!["campaign_id"] })
    }
}
