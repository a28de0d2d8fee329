/*
 * Shows a floater in its own window and exercises its controls: the image it loads, dragging,
 * mute, expanding and closing. The drag, mute, expand and close buttons are the children at
 * indexes 1 to 4 of the floater's parent layout. The window's LayoutParams are read before and
 * after the actions to check the move and the width. A second track while the floater shows must
 * add no open event and no server record.
 */
package com.zenmevan.nudgecorev2.unified

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFloaterView
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.unified.UnifiedKit.posted
import com.zenmevan.nudgecorev2.unified.UnifiedKit.ui
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedFloaterTest {
    /**
     * Builds a MotionEvent stamped with the current uptime and meta state 0, and sends it straight
     * to the view.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    private fun floater(w: View) = UnifiedKit.all(w).firstOrNull { it is NudgeFloaterView } as NudgeFloaterView?

    @Test
    fun floaterShowsItsImageDragsExpandsMutesAndCloses() {
        UnifiedKit.begin()
        Nudge.getInstance().track("open_floater")
        // Searched again on each call, so it returns null once the floater's window has been
        // removed.
        fun window() = UnifiedKit.windows().firstOrNull { w -> floater(w) != null }
        // Child 0 of the floater is its ImageView, and the image counts as shown once its drawable
        // is set.
        until { (window()?.let { floater(it) }?.getChildAt(0) as? ImageView)?.drawable != null }
        val win = window()!!
        // tracked again while it shows: nothing new shows, nothing is reported open again
        Nudge.getInstance().track("open_floater")
        until { SdkTestSupport.server.events.count { it.optString("name") == "open_floater" } == 2 }
        SdkTestSupport.settle(1500, 50)
        // One open callback, and the server holds only OPENED for the root, so the repeat track
        // opened nothing.
        assertEquals(1 to listOf("OPENED"), ui(NCM.NUDGE_EXPERIENCE_OPEN.name).size to posted("root_floater"))
        val layout = floater(win)!!.parent as ViewGroup
        val (drag, mute, expand, close) = (1..4).map { layout.getChildAt(it) }
        val x0 = (win.layoutParams as WindowManager.LayoutParams).x
        // The drag moves from x 10 to x 60, so the window's x is expected to grow by 50.
        touch(drag, MotionEvent.ACTION_DOWN, 10f, 10f); touch(drag, MotionEvent.ACTION_MOVE, 60f, 70f); touch(drag, MotionEvent.ACTION_UP, 60f, 70f)
        assertEquals(x0 + 50, (win.layoutParams as WindowManager.LayoutParams).x)
        // set up muted; a click unmutes (the unmute icon is fetched)
        mute.performClick()
        until { SdkTestSupport.server.calls.any { it.path == "assets/sa/unmute.png" } }
        expand.performClick()
        until { ui(NCM.NUDGE_EXPERIENCE_EXPANDED.name).size == 1 }
        // Expanding makes the window as wide as the display in pixels.
        assertEquals(win.rootView.resources.displayMetrics.widthPixels, win.layoutParams.width)
        close.performClick()
        until { window() == null && ui(NCM.NUDGE_EXPERIENCE_DISMISS.name).any { it.data?.get("DISPLAY_TYPE") == "FLOATER" } }
        until { posted("root_floater").containsAll(listOf("OPENED", "DISMISSED")) }
    }
}
