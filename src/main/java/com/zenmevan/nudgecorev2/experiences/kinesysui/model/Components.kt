/*
 * Widget models, each pairing an id with one typed properties object. Because props is typed Any
 * on the interface, callers must use the concrete class to read fields.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonArray

/** What every widget model has: its id and its properties. */
interface KinesysComponent {
    val id: String
    val props: Any
}

/**
 * Child widgets stay raw JSON, empty by default.
 */
data class ContainerComponent(override val id: String, override val props: ContainerProperties, var widgets: JsonArray = JsonArray()) : KinesysComponent

data class ImageComponent(override val id: String, override val props: ImageProperties) : KinesysComponent

data class TextComponent(override val id: String, override val props: TextProperties) : KinesysComponent

data class CountdownTimer(override val id: String, override val props: TimerProps) : KinesysComponent
