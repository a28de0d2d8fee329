/*
 * Draws a horizontal row of equal circles as a step counter, filling the first progress circles
 * and leaving the rest in the empty color. The circle count comes from the totalCircles styleable
 * attribute, defaults to 10, and can be changed later through setTotalCircles. onMeasure sizes the
 * view to fit the row plus padding. onDraw lays the circles out left to right from the left
 * padding. setProgress clamps its input before it requests a redraw.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zenmevan.nudgecorev2.R

class CircleProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress: Int = 0

    private var totalCircles: Int = 10

    /**
     * Radius and gap are raw pixels and are not scaled by display density.
     */
    private val radius = 10f
    private val spacing = 20f

    private val filledPaint = Paint().apply {
        color = Color.parseColor("#EC2227") // filled color
        style = Paint.Style.FILL
    }

    private val emptyPaint = Paint().apply {
        color = Color.parseColor("#220050") // empty color
        style = Paint.Style.FILL
    }

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0).apply {
            try {
                totalCircles =
                    getInteger(R.styleable.CircleProgressBar_totalCircles, totalCircles)
            } finally {
                recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var startX = paddingLeft + radius

        for (i in 1..totalCircles) {
            val paint = if (i <= progress) filledPaint else emptyPaint
            canvas.drawCircle(startX, height / 2f, radius, paint)
            startX += radius * 2 + spacing
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 10 circles the row is 10*20 + 9*20 = 380 px wide plus horizontal padding, and 20 px
        // tall plus vertical padding.
        val desiredWidth =
            (radius * 2 * totalCircles + spacing * (totalCircles - 1) + paddingLeft + paddingRight).toInt()
        val desiredHeight = (radius * 2 + paddingTop + paddingBottom).toInt()

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val width: Int = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> minOf(desiredWidth, widthSize)
            else -> desiredWidth
        }

        val height: Int = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> minOf(desiredHeight, heightSize)
            else -> desiredHeight
        }

        setMeasuredDimension(width, height)
    }

    fun setProgress(progress: Int) {
        // With 10 circles, an input of 12 becomes 10 and -3 becomes 0.
        this.progress = progress.coerceIn(0, totalCircles)
        invalidate()
    }

    fun setTotalCircles(total: Int) {
        // progress is not clamped again here. onDraw fills at most the smaller of progress and the
        // new total.
        totalCircles = total
        invalidate() // Redraw the view when the total number of circles changes
    }
}
