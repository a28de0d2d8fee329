/*
 * Builds a centered, full-width text option for a quiz list with a fixed text size, margins and
 * background. When tapped, it reports its optionValue to clickListener. Styling is read from the
 * NudgeOptionTextView styleable with no attribute set, so only theme values or defaults apply.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.components

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.zenmevan.nudgecorev2.R

class OptionTextView(context: Context) : AppCompatTextView(context, null) {
    var optionValue: String = ""
    var clickListener: ((String) -> Unit)? = null

    init {

        val styledAttrs = context.obtainStyledAttributes(null, R.styleable.NudgeOptionTextView)

        optionValue = styledAttrs.getString(R.styleable.NudgeOptionTextView_optionValue) ?: ""
        val backgroundColor = styledAttrs.getColor(R.styleable.NudgeOptionTextView_backgroundColor, Color.parseColor("#B4E040"))
        setBackgroundResource(R.drawable.question_background)
        val margin = styledAttrs.getDimensionPixelSize(R.styleable.NudgeOptionTextView_margin, 0)
        val padding = styledAttrs.getDimensionPixelSize(R.styleable.NudgeOptionTextView_padding, 0)
        setPadding(padding, padding, padding, padding)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textSize = 20F
        // Margins are raw pixels: 20 on each side and 40 below.
        layoutParams.setMargins(20, 0, 20, 40)
        gravity = Gravity.CENTER
        this.layoutParams = layoutParams
        styledAttrs.recycle()
        // This overrides the padding taken from the styled attribute above, giving 0 px
        // horizontally and 40 px vertically.
        this.setPadding(0, 40, 0, 40)
        // Each click passes optionValue to clickListener; optionValue is empty if the attribute
        // was absent. With no listener set, the click does nothing.
        this.setOnClickListener {
            onOptionClicked(this, it)
        }
    }

    private fun onOptionClicked(selectedOption: OptionTextView, it: View) {
        selectedOption.clickListener?.invoke(selectedOption.optionValue)
    }
}
