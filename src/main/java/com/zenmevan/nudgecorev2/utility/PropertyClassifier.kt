package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.UserDetails

object PropertyClassifier {
    /**
     * Splits properties by value type. Int, Short and Byte are ints, a Long that fits stays an int,
     * other numbers are floats; values of any other type are dropped.
     */
    fun categorize(properties: HashMap<String, Any>?): Nudge.CategorizedProperties {
        val text = HashMap<String, String>()
        val ints = HashMap<String, Int>()
        val floats = HashMap<String, Double>()
        val bools = HashMap<String, Boolean>()
        properties?.forEach { (key, value) ->
            when (value) {
                is String -> text[key] = value
                is Boolean -> bools[key] = value
                is Int, is Short, is Byte -> ints[key] = (value as Number).toInt()
                is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) ints[key] = value.toInt() else floats[key] = value.toDouble()
                is Number -> floats[key] = value.toDouble()
            }
        }
        return Nudge.CategorizedProperties(text, ints, floats, bools)
    }

    /**
     * True when the external id changed, a given name, email or phone differs from the stored one,
     * or a property is new or changed. Null arguments keep the stored value.
     */
    fun needsUpdate(
        externalId: String,
        name: String?,
        email: String?,
        phone: String?,
        properties: HashMap<String, Any>?,
        stored: UserDetails
    ): Boolean {
        val current = HashMap<String, Any?>(properties ?: emptyMap())
        val saved = HashMap<String, Any?>(stored.properties ?: emptyMap())
        name?.let { current["name"] = it; saved["name"] = stored.name }
        email?.let { current["email"] = it; saved["email"] = stored.email }
        phone?.let { current["phone"] = it; saved["phone"] = stored.phone }
        return externalId != stored.externalId || MapUtils.diffMaps(current, saved).isNotEmpty()
    }

    /** An event may open a UI trigger when it is named and every property is text, number or boolean. */
    fun isTrackEventValid(event: String, properties: HashMap<String, Any>?): Boolean =
        event.isNotBlank() && properties.orEmpty().values.all { it is String || it is Number || it is Boolean }
}
