/*
 * Covers survey end cases through SurveyKit helpers, which start a host, open a survey by event,
 * click labelled views, wait, and read recorded UI callbacks and server posts. The cases are
 * submitting when no next root follows, closing a modal, answering while the server is stopped,
 * and triggering a second survey over an open full-screen one. Submit callback counters and
 * responses, dismiss data and server posts show what each path reported.
 */
package com.zenmevan.nudgecorev2.survey

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.survey.SurveyKit.click
import com.zenmevan.nudgecorev2.survey.SurveyKit.posted
import com.zenmevan.nudgecorev2.survey.SurveyKit.text
import com.zenmevan.nudgecorev2.survey.SurveyKit.ui
import com.zenmevan.nudgecorev2.survey.SurveyKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class SurveyFaultsTest {
    /**
     * Reads the total, answered and skipped counts, in that order, from the latest submit callback
     * for the campaign.
     */
    private fun counts(campaign: String) = ui(NCM.NUDGE_SURVEY_SUBMIT.name, campaign).last()
        .let { listOf(it["TOTAL_QUESTIONS"], it["ANSWERED_QUESTIONS"], it["SKIPED_QUESTIONS"]) }

    @Test
    fun withoutANextRootTheSurveyIsSubmittedAndTheThankYouRootAfterItShowsAndACloseThereIsPostedAsASkip() {
        val fragments = SurveyKit.begin().supportFragmentManager
        SurveyKit.open("survey_end", "Keep going?")
        click("Yes")
        click("Submit")
        until { text("Thanks!") != null } // the root after it in order
        click("Close")
        until { fragments.findFragmentByTag("NudgeBottomSheetFragment") == null }
        // Two questions in total, one answered, none skipped.
        assertEquals(listOf(2, 1, 0), counts("cmp_survey_end"))
        assertEquals(1, ui(NCM.NUDGE_SURVEY_SUBMIT.name, "cmp_survey_end").size)

        SurveyKit.open("survey_modal", "How do you feel today?")
        SurveyKit.close()
        // Waits both for the modal to be gone and for three posts for m1 to reach the server.
        until { fragments.findFragmentByTag("NudgeModalFragment") == null && posted("m1").size == 3 }
        // Sorting makes the check independent of the order the posts arrived in.
        assertEquals(listOf("DISMISSED", "OPENED", "SKIPPED"), posted("m1").map { it.getString("action") }.sorted())
        // Closing the modal unanswered counts one question, none answered, one skipped.
        assertEquals(listOf(1, 0, 1), counts("cmp_survey_modal"))
    }

    @Test
    fun anAnswerTheServerNeverGetsStillEndsTheSurvey() {
        val fragments = SurveyKit.begin().supportFragmentManager
        SurveyKit.open("survey_end", "Keep going?")
        // Keeps the port so the server can restart on the same address the SDK already uses.
        val port = URI(server.baseUrl).port
        server.stop()
        try {
            click("No")
            click("Submit")
            until { fragments.findFragmentByTag("NudgeBottomSheetFragment") == null }
        } finally {
            // Restarts the server even if the wait fails, so later tests in the class still have
            // one.
            server.start(port, File("src/test/resources/campaigns/survey.json"))
        }
        SurveyKit.settle()
        assertNull(text("Thanks!")) // a failed post shows no root after it
        // The answer is still reported locally in the submit callback.
        assertEquals(mapOf("e1" to listOf("No")), ui(NCM.NUDGE_SURVEY_SUBMIT.name, "cmp_survey_end").last()["RESPONSES"])
        assertEquals("BOTTOMSHEET", ui(NCM.NUDGE_EXPERIENCE_DISMISS.name, "cmp_survey_end").last()["DISPLAY_TYPE"])
    }

    @Test
    fun noSurveyStartsOverAFullScreenSurvey() {
        val fragments = SurveyKit.begin().supportFragmentManager
        SurveyKit.open("survey_full", "Did you like the offer?")
        Nudge.getInstance().track("survey_sheet")
        // Waits until the server has received the event, so the SDK has had the chance to act on
        // it before the checks below.
        until { server.events.any { it.optString("name") == "survey_sheet" } }
        SurveyKit.settle()
        assertNull(text("How did you hear of us?"))
        // No open callback is recorded for the sheet campaign.
        assertEquals(emptyList<Any>(), ui(NCM.NUDGE_EXPERIENCE_OPEN.name, "cmp_survey_sheet"))
        // Answering the full-screen survey still closes it.
        click("\uD83D\uDC4D")
        until { fragments.findFragmentByTag("NudgeFullScreenFragment") == null }
    }
}
