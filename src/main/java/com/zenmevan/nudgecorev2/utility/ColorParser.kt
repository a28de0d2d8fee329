package com.zenmevan.nudgecorev2.utility

import android.graphics.Color

object ColorParser {
    /** Accepts #RRGGBB and #AARRGGBB, null (an unset colour) gives black; anything else throws IllegalArgumentException. */
    fun parseColor(color: String?): Int = if (color == null) Color.BLACK else Color.parseColor(color)
}
