/*
 * Drawing helpers for widget backgrounds. BorderDrawable paints an optional filled rounded
 * rectangle, then a border ring whose four sides can have different widths. RoundedOutlineProvider
 * supplies the matching rounded outline used for clipping. AlphaColorSpan sets a text colour
 * together with its alpha.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.view.View
import android.view.ViewOutlineProvider

/**
 * A rounded background with a border whose four sides may differ. Opacities are percentages
 * (0 = invisible, 100 = opaque) applied over the colours' own alpha.
 */
class BorderDrawable(
    private val topPosition: Float,
    private val rightPosition: Float,
    private val bottomPosition: Float,
    private val leftPosition: Float,
    private val color: Int,
    private val cornerRadius: Float,
    private val opacity: Int,
    private val bgColor: Int = 0,
    private val bgOpacity: Int = 0
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Scales the colour's alpha by the percentage, clamped to 0..100, and keeps RGB. For example,
     * 0xFF112233 at 50 gives alpha 255*50/100 = 127, which is 0x7F112233.
     */
    private fun withOpacity(c: Int, percent: Int) = (c and 0x00FFFFFF) or (((c ushr 24) * percent.coerceIn(0, 100) / 100) shl 24)

    override fun draw(canvas: Canvas) {
        val outer = RectF(bounds)
        paint.style = Paint.Style.FILL
        // The fill is skipped entirely when bgOpacity is 0 or below.
        if (bgOpacity > 0) {
            paint.color = withOpacity(bgColor, bgOpacity)
            canvas.drawRoundRect(outer, cornerRadius, cornerRadius, paint)
        }
        // No ring is drawn when the widths sum to 0 or less, or when the border opacity is not
        // positive.
        if (topPosition + rightPosition + bottomPosition + leftPosition <= 0f || opacity <= 0) return
        val inner = RectF(outer.left + leftPosition, outer.top + topPosition, outer.right - rightPosition, outer.bottom - bottomPosition)
        // The inner corners shrink by the widest side: radius 12 with widths 4, 2, 4, 2 gives 8,
        // and the result never drops below 0.
        val innerRadius = (cornerRadius - maxOf(topPosition, rightPosition, bottomPosition, leftPosition)).coerceAtLeast(0f)
        val ring = Path().apply {
            // EVEN_ODD fills only the area inside the outer shape and outside the inner one, which
            // is the ring.
            fillType = Path.FillType.EVEN_ODD
            addRoundRect(outer, cornerRadius, cornerRadius, Path.Direction.CW)
            addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW)
        }
        paint.color = withOpacity(color, opacity)
        canvas.drawPath(ring, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** Clips a view to a rounded rectangle of the given radius. */
class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}

/** Colours text with the given ARGB colour, alpha included. */
class AlphaColorSpan(private val color: Int) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint) {
        tp.color = color
    }
}
