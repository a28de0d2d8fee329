package com.zenmevan.nudgecorev2.quiz

import android.app.Activity
import android.content.Intent
import android.view.View
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ScratchQuizPics {
    private fun <T : Activity> launched(type: Class<T>): T {
        var intent: Intent? = null
        SdkTestSupport.waitUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
    @Test fun pics() {
        SdkTestSupport.start(File("src/test/resources/campaigns/quiz.json"))
        Nudge.getInstance().userIdentifier("quiz-user")
        SdkTestSupport.waitUntil { FontRepository.current()?.userDetails()?.uid != null }
        Nudge.getInstance().track("open_quiz")
        val q = launched(com.zenmevan.nudgecorev2.experiences.quiz.core.QuizActivity::class.java)
        qshot(q, "p-rules")
        q.findViewById<View>(R.id.tvGotoQuizPage).performClick()
        val s = launched(com.zenmevan.nudgecorev2.experiences.quiz.core.QuizScreenActivity::class.java)
        qshot(s, "p-q1")
        s.findViewById<View>(R.id.btnNext).performClick(); s.findViewById<View>(R.id.btnNext).performClick()
        SdkTestSupport.settle(100); qshot(s, "p-q3")
        s.findViewById<View>(R.id.btnNext).performClick()
        val r = launched(com.zenmevan.nudgecorev2.experiences.quiz.core.ResultActivity::class.java)
        qshot(r, "p-result")
        r.findViewById<View>(R.id.tvMyRewards).performClick()
        qshot(launched(com.zenmevan.nudgecorev2.experiences.quiz.core.RewardActivity::class.java), "p-rewards")
    }
}
