package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/** Side widths in pixels. The constructor takes top, bottom, left, right; read the sides by name. */
data class margin(var top: Int = 0, var bottom: Int = 0, var left: Int = 0, var right: Int = 0)

/** Same order as [margin]: top, bottom, left, right. */
data class padding(var top: Int = 0, var bottom: Int = 0, var left: Int = 0, var right: Int = 0)

data class Border(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0)

/** Text borders are drawn with fractional widths. */
data class TextBorder(var left: Float = 0f, var top: Float = 0f, var right: Float = 0f, var bottom: Float = 0f)
