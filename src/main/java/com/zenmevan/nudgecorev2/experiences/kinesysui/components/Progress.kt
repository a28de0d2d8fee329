/*
 * Draws progress as custom Views. ProgressBarView paints a rounded track and then a rounded fill
 * sized by currentProgress / maxProgress, and each of its property setters calls invalidate, so
 * any change redraws. SegmentedProgressBar is the ProgressIndicator implementation: it splits its
 * width into equal segments with fixed gaps and fills the first progress of them.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

enum class Orientation { HORIZONTAL, VERTICAL }

/** Where a paged grid writes its rows and how far it has rendered. */
class ComponentState(val linearContainer: ViewGroup, var currentIndex: Int)

/** A progress bar filled currentProgress / maxProgress along its orientation. */
class ProgressBarView(context: Context) : View(context) {
    var orientation = Orientation.HORIZONTAL
        set(value) { field = value; invalidate() }
    var filledColor = Color.BLACK
        set(value) { field = value; invalidate() }
    var unfilledColor = Color.LTGRAY
        set(value) { field = value; invalidate() }
    var maxProgress = 0
        set(value) { field = value; invalidate() }
    var currentProgress = 0
        set(value) { field = value; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Half the shorter side gives both rects fully rounded ends; a 200 x 20 bar gets r = 10.
        val r = minOf(w, h) / 2
        paint.color = unfilledColor
        canvas.drawRoundRect(RectF(0f, 0f, w, h), r, r, paint)
        // A maxProgress of 0 or less draws only the track instead of dividing by zero. The ratio
        // is clamped, so 3 of 4 fills 150 of 200 px and 6 of 4 fills the whole bar.
        val part = if (maxProgress > 0) (currentProgress.toFloat() / maxProgress).coerceIn(0f, 1f) else 0f
        if (part <= 0f) return
        paint.color = filledColor
        // Vertical fills grow from the bottom: with h = 100 and part 0.25, the fill spans y 75 to
        // 100.
        val filled = if (orientation == Orientation.HORIZONTAL) RectF(0f, 0f, w * part, h) else RectF(0f, h * (1 - part), w, h)
        canvas.drawRoundRect(filled, r, r, paint)
    }
}

/** A view showing how far through a sequence the user is. */
interface ProgressIndicator {
    fun setProgress(progress: Int)
}

/** Story progress: segmentCount equal segments, the first `progress` of them filled. */
class SegmentedProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), ProgressIndicator {
    /**
     * Clamped to at least 1, so the division in onDraw never sees zero.
     */
    var segmentCount = 1
        set(value) { field = value.coerceAtLeast(1); invalidate() }
    /**
     * Not clamped: a value at or above segmentCount fills every segment, and 0 or less fills none.
     */
    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gap = 4 * resources.displayMetrics.density

    override fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The width left after the gaps, shared equally: width 300, 3 segments and an 8 px gap
        // (density 2) give about 94.67 px each.
        val segment = (width - gap * (segmentCount - 1)) / segmentCount
        val r = height / 2f
        for (i in 0 until segmentCount) {
            paint.color = if (i < progress) Color.WHITE else Color.argb(100, 255, 255, 255)
            val left = i * (segment + gap)
            canvas.drawRoundRect(RectF(left, 0f, left + segment, height.toFloat()), r, r, paint)
        }
    }
}
