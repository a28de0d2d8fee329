package com.zenmevan.nudgecorev2.utility

import android.graphics.Color

object ColorParser {
    /** Accepts #RRGGBB and #AARRGGBB; anything else throws IllegalArgumentException. */
    fun parseColor(color: String?): Int = Color.parseColor(color)
}
