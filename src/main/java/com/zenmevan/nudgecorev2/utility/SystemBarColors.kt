/*
 * Recolors the current activity's status bar from a nudge root's "props", and later puts the
 * window back as it was. The first time applySystemBarColors changes a window, it saves the
 * window's status bar color, navigation bar color and UI visibility flags. restoreSystemBarColors
 * writes back whichever of these were saved. Both methods return early when
 * NudgeSessionData.context is not an Activity. The saved values are never cleared, so later apply
 * calls keep the first captured originals.
 */
package com.zenmevan.nudgecorev2.utility

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.json.JSONObject

object SystemBarColors {
    private var originalStatusBarColor: Int? = null
    private var originalNavigationBarColor: Int? = null
    private var originalSystemUiVisibility: Int? = null

    fun applySystemBarColors(root: JSONObject) {
        val context = NudgeSessionData.context
        val activity = context as? Activity ?: return

        val systemBarsColor = getJsonObject("props", root)?.let { getString("sysClr", it) }
        // The flag is compared as text, so only "1" turns the recoloring on.
        val hasSystemBarColor = getJsonObject("props", root)?.let { getString("hasSysClr", it) } == "1"

        if (hasSystemBarColor && systemBarsColor != null) {
            val color = ColorParser.parseColor(systemBarsColor)
            val window = activity.window ?: return

            // Store original colors only once
            if (originalStatusBarColor == null) {
                // Saved only while nothing is stored yet, so repeated nudges cannot overwrite the
                // originals with an earlier nudge's color.
                originalStatusBarColor = window.statusBarColor
                originalNavigationBarColor = window.navigationBarColor
                originalSystemUiVisibility = window.decorView.systemUiVisibility
            }

                // Update status bar
                window.statusBarColor = color

                // Adjust system bar appearance for readability
                val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255

                // darkness is one minus the weighted brightness. White gives 0 and sets dark
                // icons; black gives 1 and clears the flags for light icons; mid gray 128 gives
                // about 0.498 and still gets dark icons.
                if (darkness < 0.5) {
                    // Light color - use dark status bar icons
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // Dark color - use light status bar icons
                    window.decorView.systemUiVisibility = 0
                }

        }
    }

    /**
     * Restores only the values that were captured, so calling this before any apply changes
     * nothing.
     */
    fun restoreSystemBarColors() {
        val context = NudgeSessionData.context
        val activity = context as? Activity ?: return
        val window = activity.window ?: return

        // Restore original colors if they were saved
        originalStatusBarColor?.let {
            window.statusBarColor = it
        }

        originalNavigationBarColor?.let {
            window.navigationBarColor = it
        }

        originalSystemUiVisibility?.let {
            window.decorView.systemUiVisibility = it
        }
    }
}
