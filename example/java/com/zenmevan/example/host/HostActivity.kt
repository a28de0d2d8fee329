/*
 * Builds the host screen in code: a vertical white LinearLayout holding a title, a button that
 * prints when clicked, and a grey slot. Tests find each of these views by its tag. screen has a
 * private setter so the example can append platform views after these three but cannot replace the
 * layout.
 */
package com.zenmevan.example.host

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.R

/** The hybrid host app's screen: a few native views tagged by name; platform views are added below them. */
class HostActivity : FragmentActivity() {
    lateinit var screen: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK's theme is set before super.onCreate so the activity and the views created
        // afterwards use it.
        setTheme(R.style.Theme_NudgeCore)
        super.onCreate(savedInstanceState)
        // Converts dp to pixels; for example, 16 dp at density 2 gives 32 px.
        val dp = resources.displayMetrics.density
        screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), 0)
        }
        screen.addView(named(TextView(this), "home_title").apply { text = "Home"; textSize = 24f; setTextColor(Color.BLACK) })
        screen.addView(named(Button(this), "buy_button").apply {
            text = "Buy now"
            setOnClickListener { println("  host: buy_button clicked") }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        screen.addView(named(FrameLayout(this), "offer_slot").apply { setBackgroundColor(Color.LTGRAY) },
            LinearLayout.LayoutParams(MATCH_PARENT, (120 * dp).toInt()))
        setContentView(screen)
    }

    /**
     * A generated id has no resource entry name, so the tag is what names the view.
     */
    private fun <T : View> named(view: T, name: String): T = view.apply { id = View.generateViewId(); tag = name }
}
