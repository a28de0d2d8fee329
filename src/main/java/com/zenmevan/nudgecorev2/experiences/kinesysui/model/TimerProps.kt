/*
 * Holds a timer element's colours, opacity, border, spacing, alignment, text, end date and action
 * settings, each with a default; TimerPropsDeserializer builds it from JSON.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/**
 * closeRoot is the only var and the only nullable Boolean; clickType and target default to null
 * here, but the deserializer supplies empty strings instead.
 */
data class TimerProps(
    val autoLink: Boolean = false,
    val bgColor: String = "#ffffff",
    val bgOpacity: Int = 100,
    val border: Border = Border(0, 0, 0, 0),
    var closeRoot: Boolean? = false,
    val borderColor: String = "#000000",
    val borderOpacity: Int = 100,
    val clickType: String? = null,
    val color: String = "#000000",
    val endDate: String = "",
    val hasAction: Boolean = false,
    val hasBg: Boolean = false,
    val hasBorder: Boolean = false,
    val hasTransition: Boolean = false,
    val horiAlignment: String = "left",
    val margin: margin = margin(0, 0, 0, 0),
    val padding: padding = padding(0, 0, 0, 0),
    val size: String = "medium",
    val style: String = "solid",
    val target: String? = null,
    val text: String = "",
    val transition: Int = 0,
    val verAlignment: String = "top",
)
