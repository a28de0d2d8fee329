/*
 * Builds a vertical survey panel inside its init block. The panel shows the question title, a
 * spacer, the description, another spacer and, when the question asks for a CTA, a bordered
 * "Close" button. The text and border colours come from the question's secondary colour. The panel
 * is laid out once, and nothing changes afterwards except the dismiss event sent from the button.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.utility.ColorParser

class SurveyQuestionView3(
    context: ContextThemeWrapper,
    question: SurveyQuestion,
    containerClickHandler: OnSelectionChangedListener
) : LinearLayout(context) {

    init {
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        this.orientation = VERTICAL

        // The label is qualified because inside apply a bare context would resolve to the
        // TextView's own property, not the outer layout's.
        val titleView = TextView(this@SurveyQuestionView3.context).apply {
            text = question.question.text
            setTextColor(ColorParser.parseColor(question.secondaryColor))
            textSize = 20f
            // The padding is in raw pixels, so the 100 px gap above the title shrinks visually on
            // denser screens.
            setPadding(0,100,0,0)
            gravity = Gravity.CENTER
            // Longer titles are cut off after two lines, and the description after four.
            maxLines = 2
        }

        val descView = TextView(this@SurveyQuestionView3.context).apply {
            text = question.description.text
            setTextColor(ColorParser.parseColor(question.secondaryColor))
            textSize = 14f
            gravity = Gravity.CENTER
            maxLines = 4
        }

        val shape = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            cornerRadius = 60f
            setColor(ColorParser.parseColor(question.primaryColor))
        }
        val buttonParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // The margins are in pixels. Together with MATCH_PARENT width, they make the button
            // span the panel minus 100 px on each side.
            setMargins(100, 10, 100, 50)
        }

        addView(titleView)
        addView(createSpacer())
        addView(descView)
        addView(createSpacer())

        var closed = false // prevents dismissing more than once on repeated taps

        // The guard makes this dispatch at most one DISMISS_BOTTOMSHEET event per panel instance,
        // however many taps arrive before the sheet closes. The clicked view is not used.
        fun dismissOnce(view: View) {
            if (closed) return
            closed = true

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback("DISMISS_BOTTOMSHEET", null)
            )
        }

        // The flag is nullable, so both null and false leave the panel without any button.
        if (question.hasCta == true) {
            // Create Close Button
            val closeButton = Button(this@SurveyQuestionView3.context).apply {
                setOnClickListener { v -> dismissOnce(v) }
                layoutParams = buttonParams
                text = "Close"
                setTextColor(ColorParser.parseColor(question.secondaryColor))

                // Create a GradientDrawable for the button's background
                val buttonBackground = GradientDrawable().apply {
                    cornerRadius = 50f // Set the corner radius to control the rounded corners
                    setStroke(1, ColorParser.parseColor(question.secondaryColor)) // Set the border stroke with color and width
                    // With a transparent fill, only the 1 px secondary-colour stroke is drawn.
                    setColor(Color.TRANSPARENT) // Transparent background to show only the border
                }

                background =
                    buttonBackground // Apply the rounded border and custom background to the button
                setPadding(16, 8, 16, 8) // Add padding to make the button taller
            }
            addView(closeButton) // Add the close button to the layout
        }
    }

    /**
     * Each spacer is a blank view 50 px tall and as wide as the panel. It is created fresh for
     * every call, because a view can have only one parent slot.
     */
    private fun createSpacer(): View {
        return View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                50
            )
        }
    }

}
