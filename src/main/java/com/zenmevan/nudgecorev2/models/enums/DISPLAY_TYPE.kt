package com.zenmevan.nudgecorev2.models.enums

/** Template "type" of an experience's display. */
enum class DISPLAY_TYPE(val value: Int) {
    Fullscreen(1),
    Bottomsheet(2),
    Modal(3),
    Floater(4)
}
