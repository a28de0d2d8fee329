/*
 * Horizontal row of numbered square boxes, 1 to maxRating, used as a rating picker. All state sits
 * in the rating, maxRating and primaryColor fields. Each setter discards every child and rebuilds
 * the row from those fields. Clicking a box goes through setRating, which redraws and then
 * notifies the listener.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView

class RatingBar2 @JvmOverloads constructor(
    context: ContextThemeWrapper,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private var rating = 0
    private var maxRating = 5
    private var primaryColor: Int = Color.BLUE

    private var onRatingChange: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        rebuildStars()
    }

    /**
     * rating is not clamped here; if it exceeds the new max, every box is drawn selected.
     */
    fun setMaxRating(max: Int) {
        maxRating = max
        rebuildStars()
    }

    fun setOnRatingChangeListener(listener: (Int) -> Unit) {
        onRatingChange = listener
    }

    fun setPrimaryColor(color: Int) {
        primaryColor = color
        rebuildStars()
    }

    fun setRating(value: Int) {
        rating = value
        rebuildStars()
        // The listener also fires for calls made from code and for repeated values, so it should
        // be set before any setRating it must observe.
        onRatingChange?.invoke(rating)
    }

    private fun rebuildStars() {
        removeAllViews()

        // A maxRating of zero or below makes this range empty, so the bar shows no boxes.
        for (i in 1..maxRating) {
            val tv = TextView(context).apply {
                text = i.toString() // rating number shown in the box
                // density converts dp to pixels. At density 2.0 each box is 50×50 px, with 4 px
                // padding and a 8 px top margin.
                val scale = resources.displayMetrics.density

                textSize = 14f
                textAlignment = TEXT_ALIGNMENT_CENTER
                setPadding(
                    (2 * scale).toInt(),
                    (2 * scale).toInt(),
                    (2 * scale).toInt(),
                    (2 * scale).toInt()
                )

                layoutParams =
                    LayoutParams((25 * scale).toInt(), (25 * scale).toInt()).apply {
                        setMargins(
                            (0 * scale).toInt(),
                            (4 * scale).toInt(),
                            (0 * scale).toInt(),
                            (2 * scale).toInt()
                        )
                    }

                // Unselected background
                val fallback = GradientDrawable().apply {
                    // The stroke width is raw pixels, not multiplied by density.
                    setStroke(1, Color.GRAY)
                    setColor(Color.TRANSPARENT)
                    shape = GradientDrawable.RECTANGLE
                }

                // Selected = primary color + white text
                // Unselected = transparent + black text
                if (i <= rating) {
                    background = ColorDrawable(primaryColor)
                    setTextColor(Color.WHITE)
                } else {
                    background = fallback
                    setTextColor(Color.BLACK)
                }

                setOnClickListener {
                    // Each box captures its own i, so clicking box 4 sets the rating to 4.
                    this@RatingBar2.setRating(i)
                }
            }

            addView(tv)
        }
    }

}
