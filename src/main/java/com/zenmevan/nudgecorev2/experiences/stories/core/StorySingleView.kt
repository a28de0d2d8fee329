package com.zenmevan.nudgecorev2.experiences.stories.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import com.zenmevan.nudgecorev2.utility.DebugLogger

class StorySingleView {

    fun createLayerDrawableRect(
        context: Context,
        gradientString: String,
        _cornerRadius: Float
    ): LayerDrawable {
        val color = ContextCompat.getColor(context, android.R.color.transparent) // Transparent color for stroke

        // The prefix checks are case-sensitive. "rgb(" or any other unmatched string leaves this
        // layer without a fill.
        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setCornerRadius(_cornerRadius)
        }
        DebugLogger.debugLog("gradientString:"," "+gradientString)


        // Parse gradient and apply it to the first LayerDrawable layer
        if (gradientString.startsWith("rgba")) {
            // Handle solid color
            gradientDrawable.setColor(parseRgbaToColor(gradientString))
        } else if (gradientString.startsWith("linear-gradient")) {
            val (colors, orientation) = parseLinearGradient(gradientString)
            gradientDrawable.apply {
                gradientType = GradientDrawable.LINEAR_GRADIENT
                this.colors = colors
                this.orientation = orientation
            }
        } else if (gradientString.startsWith("radial-gradient")) {
            val colors = parseRadialGradient(gradientString)
            gradientDrawable.apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                this.colors = colors
                // This is a fixed radius in pixels and does not scale with the view size.
                gradientRadius = 500f
            }
        }

        // Prepare the stroke layer drawable (second layer)
        val strokeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE // Rectangle for the stroke layer
            setColor(color) // Use the transparent color for the stroke
            setCornerRadius(_cornerRadius) // Set the corner radius
        }
        // Combine both layers and set the inset for the stroke
        val layerDrawable = LayerDrawable(arrayOf(gradientDrawable, strokeDrawable))
        // Insets are in pixels. Layer 1 is strokeDrawable, drawn above the fill.
        layerDrawable.setLayerInset(
            1, // Index of the second layer (stroke)
            2, // Left inset
            2, // Top inset
            2, // Right inset
            2  // Bottom inset
        )
        return layerDrawable
    }


    // Helper function to get GradientDrawable orientation
    fun getGradientOrientation(angle: Int): GradientDrawable.Orientation {
        // Rotate by 180 to adjust direction and wrap at 360
        val normalizedAngle = (angle + 180) % 360
        // CSS treats 0deg as pointing up, so adding 180 maps it to BOTTOM_TOP, and 90deg becomes
        // 270, giving LEFT_RIGHT. A negative angle leaves a negative remainder and falls through
        // to TL_BR.
        return when (normalizedAngle) {
            in 0..44 -> GradientDrawable.Orientation.TOP_BOTTOM
            in 45..89 -> GradientDrawable.Orientation.TR_BL
            in 90..134 -> GradientDrawable.Orientation.RIGHT_LEFT
            in 135..179 -> GradientDrawable.Orientation.BR_TL
            in 180..224 -> GradientDrawable.Orientation.BOTTOM_TOP
            in 225..269 -> GradientDrawable.Orientation.BL_TR
            in 270..314 -> GradientDrawable.Orientation.LEFT_RIGHT
            else -> GradientDrawable.Orientation.TL_BR
        }
    }

    // Helper function to parse CSS linear-gradient to Android gradient parameters
    fun parseLinearGradient(gradient: String): Pair<IntArray, GradientDrawable.Orientation> {
        // Only whole-number degree angles match. Strings like "to right" or "45.5deg" fall back to
        // black-to-white, left to right.
        val pattern = """linear-gradient\((\d+)deg,\s*(.+)\)""".toRegex(RegexOption.IGNORE_CASE)
        val matchResult = pattern.find(gradient) ?: return Pair(
            intArrayOf(Color.BLACK, Color.WHITE),
            GradientDrawable.Orientation.LEFT_RIGHT
        )

        val (angle, colorStops) = matchResult.destructured
        
        // Parse color stops
        val colorPattern = """rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)""".toRegex(RegexOption.IGNORE_CASE)
        val colors = colorPattern.findAll(colorStops).map { match ->
            val (r, g, b, a) = match.destructured
            // Alpha is a 0..1 fraction scaled to 0..255 and truncated, so 0.5 gives 127. A
            // three-value rgb() has no fourth group and is treated as opaque.
            Color.argb(((if (a.isEmpty()) 1f else a.toFloat()) * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
        }.toList().let { if (it.size == 1) it + it else it }.toIntArray()
        
        // Convert CSS angle to Android Orientation
        val orientation = getGradientOrientation(angle.toInt())
        
        return Pair(colors, orientation)
    }

    // Helper function to parse CSS radial-gradient to Android gradient parameters
    fun parseRadialGradient(gradient: String): IntArray {
        // Only handles "circle" gradients with rgb/rgba color stops
        val pattern = """radial-gradient\(circle,\s*(.+)\)""".toRegex(RegexOption.IGNORE_CASE)
        val matchResult = pattern.find(gradient) ?: return intArrayOf(Color.BLACK, Color.WHITE)
        
        val colorStops = matchResult.groupValues[1]
        
        // Parse color stops
        val colorPattern = """rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)""".toRegex(RegexOption.IGNORE_CASE)
        // The matched stops are reversed, so the last CSS stop becomes the first array entry. Stop
        // positions are ignored.
        return colorPattern.findAll(colorStops).map { match ->
            val (r, g, b, a) = match.destructured
            Color.argb(((if (a.isEmpty()) 1f else a.toFloat()) * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
        }.toList().reversed().toIntArray()
    }


    fun parseRgbaToColor(rgba: String): Int {
        DebugLogger.debugLog("gradientString:","color"+rgba)
        val pattern = "rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*([\\d.]+)\\)".toRegex()
        // Unlike the gradient parsers, this pattern is case-sensitive. No match yields a fully
        // transparent color.
        val result = pattern.find(rgba) ?: return Color.TRANSPARENT
        val (r, g, b, a) = result.destructured
        return Color.argb((a.toFloat() * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
    }



}
