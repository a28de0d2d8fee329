/*
 * Holds the container property model and its Gson deserializer. The deserializer reads each key
 * through the JsonObject helpers, which give null for a missing, JSON null or wrong-typed value,
 * and then falls back to the matching field of a fresh default instance. Nested margin, padding
 * and border go back through Gson's context, which is given an empty object when the key is absent
 * or not an object. ComponentPropsApplier later rescales the pixel fields of the result in place,
 * so the deserialized instance should be scaled only once.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Layout and look of containers, lists, progress bars, selects and custom HTML. Sizes are pixels. */
data class ContainerProperties(
    var width: String = "hugContent",
    var height: String = "hugContent",
    var constWidth: Int = 0,
    var constHeight: Int = 0,
    var margin: margin = margin(),
    var padding: padding = padding(),
    var horiAlignment: String = "left",
    var verAlignment: String = "top",
    var orientation: String = "vertical",
    var barColor: String = "#000000",
    var barBgColor: String = "#ffffff",
    var maxCount: String = "",
    var curCount: String = "",
    var visibility: String = "visible",
    var hasTransition: Boolean = false,
    var transition: Int = 0,
    var closeRoot: Boolean = false,
    var customHtml: String = "",
    var ff: String? = null,
    var fv: String? = null,
    var fontColor: String = "#000000",
    var fontSize: Float = 14f,
    var lineHeight: Int = 0,
    var bgColor: String = "#ffffff",
    var bgOpacity: Int = 100,
    var hasBg: Boolean = false,
    var asset: String? = null,
    var roundness: Int = 0,
    var elevation: Int = 0,
    var hasBorder: Boolean = false,
    var border: Border = Border(),
    var borderColor: String = "#000000",
    var borderOpacity: Int = 100,
    var span: Int? = null,
    var infiniteScroll: Boolean? = null,
    var items: JsonArray = JsonArray(),
)

/** Absent keys take the constructor defaults. */
class ContainerPropertiesDeserializer : JsonDeserializer<ContainerProperties> {
    /**
     * Builds the result field by field from the JSON rather than by reflection, so each key gets
     * its own type check and default.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ContainerProperties {
        // A non-object input, such as JSON null or an array, becomes an empty object, so every
        // field falls back to its default instead of throwing.
        val o = json.props()
        // Source of the fallbacks; it is built anew on each call.
        val d = ContainerProperties()
        // A wrong type also falls back: {"fontSize":"18"} is a string, not a number, so float()
        // gives null and fontSize stays 14f. ff, fv, asset, span and infiniteScroll have no
        // fallback and stay null when absent. items is kept only when it is an array; otherwise it
        // is a new empty one.
        return ContainerProperties(
            width = o.str("width") ?: d.width,
            height = o.str("height") ?: d.height,
            constWidth = o.int("constWidth") ?: d.constWidth,
            constHeight = o.int("constHeight") ?: d.constHeight,
            margin = context.obj(o, "margin", margin::class.java),
            padding = context.obj(o, "padding", padding::class.java),
            horiAlignment = o.str("horiAlignment") ?: d.horiAlignment,
            verAlignment = o.str("verAlignment") ?: d.verAlignment,
            orientation = o.str("orientation") ?: d.orientation,
            barColor = o.str("barColor") ?: d.barColor,
            barBgColor = o.str("barBgColor") ?: d.barBgColor,
            maxCount = o.str("maxCount") ?: d.maxCount,
            curCount = o.str("curCount") ?: d.curCount,
            visibility = o.str("visibility") ?: d.visibility,
            hasTransition = o.bool("hasTransition") ?: d.hasTransition,
            transition = o.int("transition") ?: d.transition,
            closeRoot = o.bool("closeRoot") ?: d.closeRoot,
            customHtml = o.str("customHtml") ?: d.customHtml,
            ff = o.str("ff"),
            fv = o.str("fv"),
            fontColor = o.str("fontColor") ?: d.fontColor,
            fontSize = o.float("fontSize") ?: d.fontSize,
            lineHeight = o.int("lineHeight") ?: d.lineHeight,
            bgColor = o.str("bgColor") ?: d.bgColor,
            bgOpacity = o.int("bgOpacity") ?: d.bgOpacity,
            hasBg = o.bool("hasBg") ?: d.hasBg,
            asset = o.str("asset"),
            roundness = o.int("roundness") ?: d.roundness,
            elevation = o.int("elevation") ?: d.elevation,
            hasBorder = o.bool("hasBorder") ?: d.hasBorder,
            border = context.obj(o, "border", Border::class.java),
            borderColor = o.str("borderColor") ?: d.borderColor,
            borderOpacity = o.int("borderOpacity") ?: d.borderOpacity,
            span = o.int("span"),
            infiniteScroll = o.bool("infiniteScroll"),
            items = o.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray(),
        )
    }
}
