/*
 * Draws a filled triangular tail in one color, pointing in one of four Gravity directions. Each
 * bounds change rebuilds the Path through updatePath. draw builds the path lazily if no bounds
 * change has happened yet, then fills it with the anti-aliased paint. The alpha, color and
 * color-filter setters all write to that one paint, which getOpacity also reads.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity

/**
 * tailDirection is matched only against Gravity.TOP, BOTTOM, RIGHT and LEFT; any other value
 * leaves an empty path, so nothing is drawn.
 */
class TriangleDrawable(backgroundColor: Int, private val tailDirection: Int) : ColorDrawable() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var path: Path? = null

    init {
        paint.color = backgroundColor
    }

    @Synchronized
    fun updatePath(bounds: Rect) {
        path = Path()
        // size / 0.3f gives back about the full width. valueSize equals the height, so each
        // triangle spans the whole bounds.
        val size = bounds.width() * 0.3f
        val valueSize = bounds.height().toFloat()

        when (tailDirection) {
            // For 100x40 bounds the points are (0,0), (50,40) and (100,0), so the base runs along
            // the top and the tip sits at bottom center.
            Gravity.TOP -> {
                path?.moveTo(0f, bounds.height() - valueSize)
                path?.lineTo((bounds.width() / 2).toFloat(), bounds.height().toFloat())
                path?.lineTo(bounds.width().toFloat(), bounds.height() - valueSize)
                path?.lineTo(0f, bounds.height() - valueSize)
            }
            // This mirrors TOP: the base runs along the bottom edge and the tip sits at top
            // center.
            Gravity.BOTTOM -> {
                path?.moveTo(0f, valueSize)
                path?.lineTo((bounds.width() / 2).toFloat(), 0f)
                path?.lineTo(bounds.width().toFloat(), valueSize)
                path?.lineTo(0f, valueSize)
            }
            // The base is on the right edge and the tip at the left middle, for example (100,0),
            // (0,20), (100,40) for 100x40 bounds.
            Gravity.RIGHT -> {
                path?.moveTo(size / 0.3f, 0f)
                path?.lineTo(0f, (bounds.height() / 2).toFloat())
                path?.lineTo(size / 0.3f, bounds.height().toFloat())
                path?.lineTo(size / 0.3f, 0f)
            }
            // The base is at x near 0 and the tip at the right middle.
            Gravity.LEFT -> {
                path?.moveTo(bounds.width() - size / 0.3f, 0f)
                path?.lineTo(bounds.width().toFloat(), (bounds.height() / 2).toFloat())
                path?.lineTo(bounds.width() - size / 0.3f, bounds.height().toFloat())
                path?.lineTo(bounds.width() - size / 0.3f, 0f)
            }
        }
        path?.close()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        if (path == null) {
            val bounds = getBounds()
            updatePath(bounds)
        }
        canvas.drawPath(path!!, paint)
    }

    override fun getOpacity(): Int {
        val alpha = paint.color ushr 24
        return when {
            paint.colorFilter != null -> PixelFormat.TRANSLUCENT
            alpha == 255 -> PixelFormat.OPAQUE
            alpha == 0 -> PixelFormat.TRANSPARENT
            else -> PixelFormat.TRANSLUCENT
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updatePath(bounds)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColor(color: Int) {
        paint.color = color
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
