/*
 * Bundles a component id with its PropsX properties and optional, still unparsed Gson widget JSON.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import com.google.gson.JsonArray

data class Component(
    val id: String,
    val props: PropsX,
    val widgets: JsonArray?
)
