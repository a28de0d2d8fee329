package com.zenmevan.nudgecorev2.nudges

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.TestHostActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The nudge tests' host side: the campaign file, waits that let the clock run, and what is on screen. */
object NudgeScreen {
    /** Starts the SDK on nudges.json with an identified user and no nudge left from an earlier test. */
    fun start(): TestHostActivity {
        val activity = SdkTestSupport.start(File("src/test/resources/campaigns/nudges.json"))
        Nudge.getInstance().userIdentifier("nudge-user")
        Nudge.getInstance().clearNudges()
        waitFor { FontRepository.current()?.userDetails()?.uid != null && !NudgeSessionData.inAppNudgesFlow && windows().size == 1 }
        return activity
    }

    /** waitUntil with the main looper's clock moving, for the nudges' delayed placing. */
    fun waitFor(condition: () -> Boolean) = SdkTestSupport.waitUntil(clockStepMs = 50, condition = condition)

    /** Lets [ms] of real and looper time pass, for checks that something did not happen. */
    fun idle(ms: Long = 1000) = SdkTestSupport.settle(ms, 50)

    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.toList()

    /** The shown view tagged [tag] in any window (nudge widgets are tagged "nudge_<id>"). */
    fun shown(tag: String): View? = windows().firstNotNullOfOrNull { it.findViewWithTag<View>(tag) }?.takeIf { it.isShown }

    /** A view of class [name] added over the activity's decor view (the nudge overlays). */
    fun overlay(activity: TestHostActivity, name: String): View? =
        (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) }.firstOrNull { it.javaClass.simpleName == name } }

    fun bounds(v: View): Rect = IntArray(2).also { v.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }

    /** The view's own drawing: the alpha at screen point (x, y). */
    fun alphaAt(v: View, x: Int, y: Int): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x, y) ushr 24
    }

    /** Saves every window as /tmp/nudges-<name>-<i>.png, to look at. */
    fun picture(name: String) = windows().forEachIndexed { i, root ->
        if (root.width > 0 && root.height > 0) {
            val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(b))
            File("/tmp/nudges-$name-$i.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun click(tag: String) = shown(tag)!!.performClick()
}
