/*
 * Rounds image corners in two ways. RoundedImageView clips its drawing to a rounded rectangle on
 * every draw. RoundedCornersWithBorderTransformation gives Picasso a new bitmap with each corner
 * rounded by its own radius.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Transformation

/** An image view clipped to rounded corners of cornerRadius pixels. */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /**
     * The setter is renamed on the JVM because its default name would clash with
     * setCornerRadius(Float) below; setting it redraws the view.
     */
    @set:JvmName("updateCornerRadius")
    var cornerRadius = 0f
        set(value) { field = value; invalidate() }
    private val clip = Path()

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
    }

    override fun onDraw(canvas: Canvas) {
        clip.reset()
        // Rebuilt on each draw so the clip follows the current size.
        clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}

/** Picasso transformation rounding the bitmap's corners: radius, unless a corner has its own value. */
class RoundedCornersWithBorderTransformation(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomLeft: Float,
    private val bottomRight: Float,
    private val radius: Float
) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // A corner of 0 or less takes the shared radius, so topLeft 0 with radius 12 rounds that
        // corner by 12.
        fun r(corner: Float) = if (corner > 0f) corner else radius
        // x and y radii in pairs, in the corner order addRoundRect expects: top-left, top-right,
        // bottom-right, bottom-left.
        val radii = floatArrayOf(r(topLeft), r(topLeft), r(topRight), r(topRight), r(bottomRight), r(bottomRight), r(bottomLeft), r(bottomLeft))
        val path = Path().apply { addRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radii, Path.Direction.CW) }
        Canvas(output).drawPath(path, paint)
        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (output != source) source.recycle()
        return output
    }

    /**
     * Picasso caches by this key, so each set of radii gets its own cached result.
     */
    override fun key() = "rounded($topLeft,$topRight,$bottomLeft,$bottomRight,$radius)"
}
