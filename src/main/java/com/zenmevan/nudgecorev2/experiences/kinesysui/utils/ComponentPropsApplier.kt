/*
 * Turns deserialized property models into screen pixels by changing them in place. Because it
 * mutates rather than copies, applying it twice to one instance scales every size twice.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.utils

import android.content.Context
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.Border
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextBorder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.utility.ScaleUtils

/**
 * Scales a widget's design sizes (720 x 1440 reference) to the screen, in place: horizontal sizes
 * by the width factor, vertical ones and text by the height factor. isNudge picks the nudge
 * factors. Returns the same properties.
 */
object ComponentPropsApplier {
    /**
     * The local helpers all close over context and isNudge, so each call uses one set of factors.
     */
    fun <T> applyProps(props: T, context: Context, isNudge: Boolean): T {
        fun w(v: Int) = ScaleUtils.scaleWidth(v, context, isNudge)
        fun h(v: Int) = ScaleUtils.scaleHeight(v, context, isNudge)
        // ScaleUtils returns Ints, so scaling 1000 yields the factor to three decimals. For
        // example, if scaleHeight(1000, ...) is 1500, then 14f becomes 21f.
        fun text(v: Float) = v * ScaleUtils.scaleHeight(1000, context, isNudge) / 1000f
        fun margin(m: margin) { m.left = w(m.left); m.right = w(m.right); m.top = h(m.top); m.bottom = h(m.bottom) }
        fun padding(p: padding) { p.left = w(p.left); p.right = w(p.right); p.top = h(p.top); p.bottom = h(p.bottom) }
        fun border(b: Border) { b.left = w(b.left); b.right = w(b.right); b.top = h(b.top); b.bottom = h(b.bottom) }
        // Scaled through the 1000 factor so fractional widths are not truncated to Ints.
        fun textBorder(b: TextBorder) { b.left = b.left * w(1000) / 1000f; b.right = b.right * w(1000) / 1000f; b.top = b.top * h(1000) / 1000f; b.bottom = b.bottom * h(1000) / 1000f }
        // Any other type is returned unchanged.
        when (props) {
            is TextProperties -> {
                // Sizes follow the axis they run along, and roundness uses the width factor.
                props.constWidth = w(props.constWidth); props.constHeight = h(props.constHeight)
                props.fontSize = text(props.fontSize); props.lineHeight = h(props.lineHeight)
                props.roundness = w(props.roundness)
                margin(props.margin); padding(props.padding); textBorder(props.border)
            }
            is ImageProperties -> {
                props.width = w(props.width); props.height = h(props.height)
                props.roundness = w(props.roundness)
                // A null image border is skipped.
                margin(props.margin); padding(props.padding); props.border?.let { border(it) }
            }
            is ContainerProperties -> {
                props.constWidth = w(props.constWidth); props.constHeight = h(props.constHeight)
                props.fontSize = text(props.fontSize); props.lineHeight = h(props.lineHeight)
                props.roundness = w(props.roundness)
                // The container border is non-null and is always scaled.
                margin(props.margin); padding(props.padding); border(props.border)
            }
        }
        return props
    }

    /**
     * Alias of applyProps, with the same in-place effect.
     */
    fun <T> apply(props: T, context: Context, isNudge: Boolean): T = applyProps(props, context, isNudge)
}
