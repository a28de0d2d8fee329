/*
 * Holds the property model for image, video, share and copy widgets and its Gson deserializer.
 * Each key is read through the typed JsonObject helpers and falls back to a default instance when
 * it is missing, null or of the wrong type. margin, padding and border are deserialized by the
 * context from the key's object, or from an empty object. Unlike containers, width and height here
 * are plain pixel ints rather than sizing mode strings.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Image, video, share and copy buttons. width and height are pixels. */
data class ImageProperties(
    var asset: String = "",
    var thumbnail: String = "",
    var shareText: String? = null,
    var copyText: String? = null,
    var toastMessage: String? = null,
    var showToast: Boolean? = null,
    var closeRoot: Boolean = false,
    var hasTransition: Boolean = false,
    var transition: Int = 0,
    var horiAlignment: String = "left",
    var verAlignment: String = "top",
    var roundness: Int = 0,
    var elevation: Int = 0,
    var border: Border? = Border(),
    var hasAction: Boolean = false,
    var hasBorder: Boolean = false,
    var borderColor: String = "#000000",
    var borderOpacity: Int = 100,
    var autoDimension: Boolean = false,
    var width: Int = 0,
    var height: Int = 0,
    var showControl: Boolean = false,
    var repeatVideo: Boolean = false,
    var padding: padding = padding(),
    var margin: margin = margin(),
)

/**
 * Missing keys take the constructor defaults, and nested objects are delegated to Gson.
 */
class ImagePropertiesDeserializer : JsonDeserializer<ImageProperties> {
    /**
     * A non-object input yields an all-default instance rather than an error.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ImageProperties {
        val o = json.props()
        // Supplies every fallback; it is built fresh per call.
        val d = ImageProperties()
        // shareText, copyText, toastMessage and showToast have no fallback, so an absent key
        // leaves them null. Gson always receives an element for border, so the nullable border is
        // filled even when the key is absent. A width of "120" is a string and falls back to 0.
        return ImageProperties(
            asset = o.str("asset") ?: d.asset,
            thumbnail = o.str("thumbnail") ?: d.thumbnail,
            shareText = o.str("shareText"),
            copyText = o.str("copyText"),
            toastMessage = o.str("toastMessage"),
            showToast = o.bool("showToast"),
            closeRoot = o.bool("closeRoot") ?: d.closeRoot,
            hasTransition = o.bool("hasTransition") ?: d.hasTransition,
            transition = o.int("transition") ?: d.transition,
            horiAlignment = o.str("horiAlignment") ?: d.horiAlignment,
            verAlignment = o.str("verAlignment") ?: d.verAlignment,
            roundness = o.int("roundness") ?: d.roundness,
            elevation = o.int("elevation") ?: d.elevation,
            border = context.obj(o, "border", Border::class.java),
            hasAction = o.bool("hasAction") ?: d.hasAction,
            hasBorder = o.bool("hasBorder") ?: d.hasBorder,
            borderColor = o.str("borderColor") ?: d.borderColor,
            borderOpacity = o.int("borderOpacity") ?: d.borderOpacity,
            autoDimension = o.bool("autoDimension") ?: d.autoDimension,
            width = o.int("width") ?: d.width,
            height = o.int("height") ?: d.height,
            showControl = o.bool("showControl") ?: d.showControl,
            repeatVideo = o.bool("repeatVideo") ?: d.repeatVideo,
            padding = context.obj(o, "padding", padding::class.java),
            margin = context.obj(o, "margin", margin::class.java),
        )
    }
}
