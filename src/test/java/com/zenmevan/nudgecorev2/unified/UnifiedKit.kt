package com.zenmevan.nudgecorev2.unified

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.TestHostActivity
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The unified campaigns (src/test/resources/campaigns/unified.json) as a signed-in user sees them. */
object UnifiedKit {
    /** The host screen with a signed-in user. Robolectric renews its environment per test: one UI test per class. */
    fun begin(): TestHostActivity {
        val activity = SdkTestSupport.start(File("src/test/resources/campaigns/unified.json"))
        Nudge.getInstance().userIdentifier("ext-unified")
        until { FontRepository.getInstance()?.loadUserDetails()?.uid != null }
        return activity
    }

    /** waitUntil with the main clock moving on, so coroutine delays on Main come due. */
    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) = SdkTestSupport.waitUntil(timeoutMs, 50, condition)

    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g ->
        g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>
    }

    /** The view and every view under it. */
    fun all(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())

    /** The shown view with this text, in any window. */
    fun shown(text: String): View? =
        windows().asSequence().flatMap { all(it) }.firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /** Whether the shown text sits in the view with this id (a container). */
    fun inside(text: String, id: Int): Boolean = generateSequence(shown(text)) { it.parent as? View }.any { it.id == id }

    /** Clicks the shown text's nearest clickable view. */
    fun click(text: String) {
        var v: View? = shown(text) ?: error("$text not shown")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    fun ui(action: String) = SdkTestSupport.recorder.events.filterIsInstance<NudgeUICallback>().filter { it.action == action }

    /** The actions the server stored for a root. */
    fun posted(rootId: String) = SdkTestSupport.server.actionEvents.filter { it.optString("root_id") == rootId }.map { it.optString("action") }
}
