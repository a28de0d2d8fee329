/*
 * Holds the property model for text, button, swipe and text-input widgets and its Gson
 * deserializer. The deserializer checks each key's type through the JsonObject helpers and falls
 * back to a default instance on a mismatch. Nested padding, margin and TextBorder objects are
 * delegated to Gson's context. Here visibility is a Boolean, where containers use a string, and
 * borders are fractional TextBorder widths scaled separately by ComponentPropsApplier.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Text, button, swipe and text-input look. fontSize and sizes are pixels. */
data class TextProperties(
    var text: String = "",
    var visibility: Boolean = true,
    var width: String = "hugContent",
    var height: String = "hugContent",
    var constWidth: Int = 0,
    var constHeight: Int = 0,
    var fontSize: Float = 14f,
    var lineHeight: Int = 0,
    var ff: String? = null,
    var fv: String? = null,
    var fontColor: String = "#000000",
    var autoLink: Boolean = false,
    var roundness: Int = 0,
    var hasBg: Boolean = false,
    var bgColor: String = "#ffffff",
    var bgOpacity: Int = 100,
    var hasBorder: Boolean = false,
    var border: TextBorder = TextBorder(),
    var borderColor: String = "#000000",
    var borderOpacity: Int = 100,
    var asset: String? = null,
    var padding: padding = padding(),
    var margin: margin = margin(),
    var alignment: String = "left",
    var horiAlignment: String = "left",
    var verAlignment: String = "top",
    var closeRoot: Boolean = false,
)

/**
 * Missing or mistyped keys take the constructor defaults.
 */
class TextPropertiesDeserializer : JsonDeserializer<TextProperties> {
    /**
     * A non-object input, such as JSON null, yields an all-default instance.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TextProperties {
        val o = json.props()
        // Fallback values, taken from a new default instance on each call.
        val d = TextProperties()
        // visibility goes through bool(), so "false" as a string hides the text and 0 reads as
        // false. ff, fv and asset stay null when absent. border falls back to a TextBorder
        // deserialized from an empty object.
        return TextProperties(
            text = o.str("text") ?: d.text,
            visibility = o.bool("visibility") ?: d.visibility,
            width = o.str("width") ?: d.width,
            height = o.str("height") ?: d.height,
            constWidth = o.int("constWidth") ?: d.constWidth,
            constHeight = o.int("constHeight") ?: d.constHeight,
            fontSize = o.float("fontSize") ?: d.fontSize,
            lineHeight = o.int("lineHeight") ?: d.lineHeight,
            ff = o.str("ff"),
            fv = o.str("fv"),
            fontColor = o.str("fontColor") ?: d.fontColor,
            autoLink = o.bool("autoLink") ?: d.autoLink,
            roundness = o.int("roundness") ?: d.roundness,
            hasBg = o.bool("hasBg") ?: d.hasBg,
            bgColor = o.str("bgColor") ?: d.bgColor,
            bgOpacity = o.int("bgOpacity") ?: d.bgOpacity,
            hasBorder = o.bool("hasBorder") ?: d.hasBorder,
            border = context.obj(o, "border", TextBorder::class.java),
            borderColor = o.str("borderColor") ?: d.borderColor,
            borderOpacity = o.int("borderOpacity") ?: d.borderOpacity,
            asset = o.str("asset"),
            padding = context.obj(o, "padding", padding::class.java),
            margin = context.obj(o, "margin", margin::class.java),
            alignment = o.str("alignment") ?: d.alignment,
            horiAlignment = o.str("horiAlignment") ?: d.horiAlignment,
            verAlignment = o.str("verAlignment") ?: d.verAlignment,
            closeRoot = o.bool("closeRoot") ?: d.closeRoot,
        )
    }
}
