/*
 * Turns a JSON object into TimerProps with Gson. Each scalar field is read by key, with a fallback
 * when the key is absent. Border, margin and padding are passed back to the Gson context as nested
 * objects, and an empty object takes their place when the key is missing.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class TimerPropsDeserializer : JsonDeserializer<TimerProps> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): TimerProps {
        // Throws if the element is not a JSON object. An explicit JSON null comes back as
        // JsonNull, not Kotlin null, so the ?: fallbacks below only cover missing keys.
        val jsonObject = json.asJsonObject
        val autoLink = jsonObject["autoLink"]?.asBoolean ?: false
        val bgColor = jsonObject["bgColor"]?.asString ?: "#ffffff"
        // A missing bgOpacity becomes 0 here, while the TimerProps constructor default is 100.
        val bgOpacity = jsonObject["bgOpacity"]?.asInt ?: 0
        // Passing an empty JsonObject for an absent key means the nested deserializer still
        // receives an object rather than null.
        val border: Border =
            context.deserialize<Border>(
                jsonObject["border"] ?: JsonObject(),
                Border::class.java,
            )
        val closeRoot: Boolean = jsonObject["closeRoot"]?.asBoolean ?: false
        val borderColor = jsonObject["borderColor"]?.asString ?: "#000000"
        val borderOpacity = jsonObject["borderOpacity"]?.asInt ?: 100
        // clickType and target are never null in the result, because absent keys give empty
        // strings.
        val clickType = jsonObject["clickType"]?.asString ?: ""
        val color = jsonObject["color"]?.asString ?: "#000000"
        val endDate = jsonObject["endDate"]?.asString ?: ""
        val hasAction = jsonObject["hasAction"]?.asBoolean ?: false
        val hasBg = jsonObject["hasBg"]?.asBoolean ?: false
        val hasBorder = jsonObject["hasBorder"]?.asBoolean ?: false
        val hasTransition = jsonObject["hasTransition"]?.asBoolean ?: false
        val horiAlignment = jsonObject["horiAlignment"]?.asString ?: "left"
        val margin: margin =
            context.deserialize<margin>(
                jsonObject["margin"] ?: JsonObject(),
                margin::class.java,
            )
        // pad is assigned inside also, which has the same effect as a direct assignment.
        var pad: padding
        context.deserialize<padding>(
            jsonObject["padding"] ?: JsonObject(),
            padding::class.java,
        ).also { pad = it }
        val size = jsonObject["size"]?.asString ?: "medium"
        val style = jsonObject["style"]?.asString ?: "solid"
        val target = jsonObject["target"]?.asString ?: ""
        val text = jsonObject["text"]?.asString ?: ""
        val transition = jsonObject["transition"]?.asInt ?: 0
        val verAlignment = jsonObject["verAlignment"]?.asString ?: "top"

        // Every field is passed by name, so none of the TimerProps defaults apply; the fallbacks
        // above decide all missing values.
        return TimerProps(
            autoLink = autoLink,
            bgColor = bgColor,
            bgOpacity = bgOpacity,
            border = border,
            closeRoot = closeRoot,
            borderColor = borderColor,
            borderOpacity = borderOpacity,
            clickType = clickType,
            color = color,
            endDate = endDate,
            hasAction = hasAction,
            hasBg = hasBg,
            hasBorder = hasBorder,
            hasTransition = hasTransition,
            horiAlignment = horiAlignment,
            margin = margin,
            padding = pad,
            size = size,
            style = style,
            target = target,
            text = text,
            transition = transition,
            verAlignment = verAlignment,
        )
    }
}
