package com.zenmevan.nudgecorev2.survey

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.TestHostActivity
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The survey campaigns (src/test/resources/campaigns/survey.json) as a signed-in user meets them. */
object SurveyKit {
    fun begin(): TestHostActivity {
        val activity = SdkTestSupport.start(File("src/test/resources/campaigns/survey.json"))
        if (FontRepository.getInstance()?.loadUserDetails()?.uid == null) {
            Nudge.getInstance().userIdentifier("survey-user")
            until { FontRepository.getInstance()?.loadUserDetails()?.uid != null }
        }
        return activity
    }

    /** waitUntil with the main clock moving on, so the survey's delays on Main come due. */
    fun until(condition: () -> Boolean) = SdkTestSupport.waitUntil(clockStepMs = 50, condition = condition)

    /** Lets a second of app time pass, for checks that something did not happen. */
    fun settle() = repeat(25) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    /** Tracks the event and waits for its first question. */
    fun open(event: String, question: String) {
        Nudge.getInstance().track(event)
        until { text(question) != null }
    }

    fun shown(test: (View) -> Boolean): View? =
        WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { find(it, test) }

    private fun find(v: View, test: (View) -> Boolean): View? = when {
        v.isShown && test(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), test) }
        else -> null
    }

    fun text(t: String) = shown { it is TextView && it.text.toString() == t }

    fun click(t: String) = text(t)!!.performClick()

    /** The survey's own close button (top right). */
    fun close() = shown { it.id == R.id.close }!!.performClick()

    fun ui(action: String, campaign: String) = SdkTestSupport.recorder.events.filterIsInstance<NudgeUICallback>()
        .filter { it.action == action && it.data?.get("CAMPAIGN_ID") == campaign }.map { it.data!! }

    /** The action records the server stored for a root. */
    fun posted(rootId: String): List<JSONObject> = SdkTestSupport.server.actionEvents.filter { it.optString("root_id") == rootId }
}
