/*
 * Drives one survey campaign through a bottom sheet, where the questions come in the order the
 * server names. The host activity's fragment manager is kept so the test can later see the sheet
 * fragment go. After the flow, the test checks three things: the UI callbacks recorded for the
 * campaign, the submit summary with its counts and responses, and the action records the server
 * stored for each root.
 */
package com.zenmevan.nudgecorev2.survey

import com.zenmevan.nudgecorev2.eventRegistery.NCM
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class SurveyFlowTest {
    @Test
    fun answersAndSkipsFollowTheServersNextRootsAndTheLastAnswerSubmitsTheSurvey() {
        // Kept so the test can wait, at the end, for the sheet's fragment tag to leave this
        // manager.
        val fragments = SurveyKit.begin().supportFragmentManager
        SurveyKit.open("survey_sheet", "How did you hear of us?")
        click("A friend")
        click("Submit")
        // the server sends q3 next, past q2
        until { text("Anything else?") != null }
        // Closing q3 leads on to q4 rather than ending the survey, so q3 counts as skipped.
        SurveyKit.close()
        until { text("Rate us") != null }
        click("5")
        until { fragments.findFragmentByTag("NudgeBottomSheetFragment") == null }

        // single() fails on zero or on two dismiss events, so closing q3 must not dismiss the
        // campaign on its own.
        val dismissed = ui(NCM.NUDGE_EXPERIENCE_DISMISS.name, "cmp_survey_sheet").single()
        assertEquals("BOTTOMSHEET", dismissed["DISPLAY_TYPE"])
        val submit = ui(NCM.NUDGE_SURVEY_SUBMIT.name, "cmp_survey_sheet").single()
        // q1 and q4 count as answered and q3 as skipped: 2 + 1 = 3 of 4, since q2 is never shown
        // and counts as neither.
        assertEquals(listOf(4, 2, 1), listOf(submit["TOTAL_QUESTIONS"], submit["ANSWERED_QUESTIONS"], submit["SKIPED_QUESTIONS"]))
        assertEquals(mapOf("q1" to listOf("A friend"), "q4" to listOf("5")), submit["RESPONSES"])
        // optString gives "" for a record with no action key, which here is q1's answer record
        // next to its OPENED record.
        assertEquals(listOf("", "OPENED"), posted("q1").map { it.optString("action") }.sorted())
        assertEquals(emptyList<Any>(), posted("q2"))
        assertEquals(listOf("DISMISSED"), posted("q3").map { it.optString("action") })
        assertNull(text("Rate us"))
    }
}
