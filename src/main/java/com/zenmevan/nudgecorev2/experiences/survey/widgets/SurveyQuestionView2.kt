/*
 * Builds one survey question as a vertical column of views whose content and styling come from a
 * SurveyQuestion. The column holds, from top to bottom, the question text, the description text,
 * the image container and a block with a free-text input and a submit button. The image is fetched
 * after layout setup by a coroutine on the IO dispatcher, which is handed the image view, this
 * view and the computed image size. Pressing submit wraps the typed text in a one-element
 * JSONArray and passes it to the listener given at construction.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

class SurveyQuestionView2(
        wrapper: ContextThemeWrapper,
        question: SurveyQuestion,
        onSelectionChangedListener: OnSelectionChangedListener
) : LinearLayout(wrapper) {

    /**
     * Receives the answer each time submit is pressed; the click handler built in renderQuestion
     * reads it at click time.
     */
    val selectionListener: OnSelectionChangedListener

    init {
        this.selectionListener = onSelectionChangedListener
        // The listener is assigned first, then the whole view tree is built once.
        renderQuestion(question)
    }

    /**
     * Nothing is removed before views are added, so each call appends another full set of children
     * to this layout.
     */
    fun renderQuestion(question: SurveyQuestion) {

        // These are this view's own layout params; the local named layoutParams further down is a
        // separate FrameLayout.LayoutParams for the description.
        layoutParams =
                LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        .apply { gravity = Gravity.CENTER }
        orientation = VERTICAL
        gravity = Gravity.CENTER


        val imageView = RoundedImageView(context)
        DebugLogger.debugLog("Image Roundness", question.image?.roundness.toString())
        // Image rounding defaults to 60 before scaling when none is set, while the border and
        // outline below default to 0 unscaled.
        imageView.cornerRadius =
                ScaleUtils.scaleWidth(question.image?.roundness ?: 60, context, false).toFloat()

        val imgWidth = ScaleUtils.scaleWidth(question.image?.width ?: 0, context, false)

        // With no asset the height is 0, which collapses the image frame vertically even though a
        // width is still computed.
        val imgHeight =
                if (question.image?.asset == null) 0
                else ScaleUtils.scaleHeight(question.image?.height ?: 0, context, false)

        // The inner size is the frame size minus scaled horizontal padding and the raw, unscaled
        // top border width, e.g. 200 - 10 - 10 - 2 = 178 px for width 200, padding 10 each side
        // and border 2.
        val imgInnerWidth =
                imgWidth -
                        ScaleUtils.scaleWidth(question.image?.padding?.left ?: 0, context, false) -
                        ScaleUtils.scaleWidth(question.image?.padding?.right ?: 0, context, false) -
                        (question.image?.border?.top ?: 0)

        // The height uses the same top border width as the width does; border bottom is never
        // read.
        val imgInnerHeight =
                imgHeight -
                        ScaleUtils.scaleHeight(question.image?.padding?.top ?: 0, context, false) -
                        ScaleUtils.scaleHeight(question.image?.padding?.bottom ?: 0, context, false) -
                        (question.image?.border?.top ?: 0)

        // Inside this LinearLayout subclass, LayoutParams resolves to LinearLayout.LayoutParams.
        val parentLayoutParams = LayoutParams(imgInnerWidth, imgInnerHeight)

        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        DebugLogger.debugLog("Image Dimension", "$imgWidth, ${imgHeight}")
        // Image gravity
        var imageGravity = when (question.image?.horiAlignment) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.NO_GRAVITY
        } or
                // The two alignments are OR-ed, so "left" with "bottom" gives START or BOTTOM; any
                // other string contributes NO_GRAVITY, which is 0 and leaves that axis unset.
                when (question.image?.verAlignment) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    "bottom" -> Gravity.BOTTOM
                    else -> Gravity.NO_GRAVITY
                }
        parentLayoutParams.gravity = imageGravity
        imageView.layoutParams = parentLayoutParams

        val imgParentLayout = LinearLayout(context)
        // The frame takes the full image size and its padding, which leaves exactly the inner size
        // computed above for the image view.
        val imgParentLayoutParams = LinearLayout.LayoutParams(imgWidth, imgHeight)
        imgParentLayout.gravity = imageGravity
        imgParentLayoutParams.gravity = imageGravity
        imgParentLayout.setPadding(ScaleUtils.scaleWidth(question.image?.padding?.left ?: 0, context, false), ScaleUtils.scaleHeight(question.image?.padding?.top ?: 0, context, false), ScaleUtils.scaleWidth(question.image?.padding?.right ?: 0, context, false), ScaleUtils.scaleHeight(question.image?.padding?.bottom ?: 0, context, false))
        imgParentLayoutParams.setMargins(
                ScaleUtils.scaleWidth(question.image?.margin?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.image?.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.image?.margin?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.image?.margin?.bottom ?: 0, context, false)
        )
        imgParentLayout.layoutParams = imgParentLayoutParams
        imgParentLayout.addView(imageView)

        val parentContainer = LinearLayout(context)
        val parentContainerParams =
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        parentContainer.gravity = imageGravity
        parentContainerParams.gravity = imageGravity
        // The container spans the full width so that the image gravity can place the frame left,
        // center or right.
        parentContainer.addView(imgParentLayout)

        // apply border
        if (question.image?.hasBorder == true) {
            // All four edges use the top border width, with white as the colour when none is
            // given.
            val borderDrawable =
                    BorderDrawable(
                            (question.image?.border?.top ?: 0).toFloat(),
                            (question.image?.border?.top ?: 0).toFloat(),
                            (question.image?.border?.top ?: 0).toFloat(),
                            (question.image?.border?.top ?: 0).toFloat(),
                            ColorParser.parseColor(question.image?.borderColor ?: "#FFFFFF"),
                            (question.image?.roundness?.toFloat() ?: 0f),
                            question.image?.borderOpacity ?: 0,
                            0,
                            0
                    )
            val roundOutline =
                    RoundedOutlineProvider(question.image?.roundness?.toFloat() ?: 0f)

            // Outline and clipping are set on imgParentLayout, so the rounded clip covers only the
            // bordered image frame.
            imgParentLayout.outlineProvider = roundOutline
            imgParentLayout.clipToOutline = true
            imgParentLayout.background = borderDrawable
        }

        // Question text
        val questionText = TextView(context)
        // The question text falls back to an empty string.
        questionText.text = question.question?.text ?: ""
        questionText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScaleUtils.scaleHeight(question.question.fontSize ?: 12, context, false).toFloat()
        )
        questionText.setTextColor(ColorParser.parseColor(question.question.fontColor))
        val ff = question.question.ff
        val fv = question.question.fv
        // A custom font is looked up only when both ff and fv are present, under the key "ff_fv";
        // if the repository or typeface is missing, the default typeface stays.
        if (ff != null && fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val typeface =
                    FontRepository.instance()?.let { repo ->
                        val key = "${ff}_${fv}"
                        repo.getTypeface(key, context)
                    }
            if (typeface != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                questionText.typeface = typeface
                invalidate()
            }
        }

        // Only "center" and "right" are recognised; every other value, including null, aligns
        // left.
        questionText.gravity =
                when (question.question.alignment) {
                    "center" -> Gravity.CENTER
                    "right" -> Gravity.RIGHT
                    else -> Gravity.LEFT
                }

        questionText.setPadding(
                ScaleUtils.scaleWidth(question.question.padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.question.padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.question.padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0, context, false)
        )

        // This runs after the custom typeface lookup. The current typeface is kept and given the
        // BOLD style, which is what the question finally shows.
        questionText.setTypeface(questionText.typeface, Typeface.BOLD)

        val questionTextLayoutParams =
                FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )

        // The question margins are reused further down for the input field's vertical margins.
        questionTextLayoutParams.setMargins(
                ScaleUtils.scaleWidth(question.question.margin?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.question.margin?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, context, false)
        )

        questionText.layoutParams = questionTextLayoutParams
        addView(questionText)

        // Description text
        val descriptionText = TextView(context)
        // Unlike the question text, the description text has no null fallback here.
        descriptionText.text = question.description.text
        descriptionText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScaleUtils.scaleHeight(question.description.fontSize ?: 12, context, false).toFloat()
        )
        val ff_desc = question.description.ff
        val fv_desc = question.description.fv
        // This uses the same font lookup rule as the question text, but no bold style is applied
        // afterwards.
        if (ff_desc != null && fv_desc != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val typeface =
                    FontRepository.instance()?.let { repo ->
                        val key = "${ff_desc}_${fv_desc}"
                        repo.getTypeface(key, context)
                    }
            if (typeface != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                descriptionText.typeface = typeface
                invalidate()
            }
        }

        descriptionText.setTextColor(ColorParser.parseColor(question.description.fontColor))
        // This uses the same three-way alignment mapping as the question.
        descriptionText.gravity =
                when (question.description.alignment) {
                    "center" -> Gravity.CENTER
                    "right" -> Gravity.RIGHT
                    else -> Gravity.LEFT
                }

        descriptionText.setPadding(
                ScaleUtils.scaleWidth(question.description.padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.description.padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.description.padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0, context, false)
        )

        val layoutParams =
                FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )

        layoutParams.setMargins(
                ScaleUtils.scaleWidth(question.description.margin?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.description.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.description.margin?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.description.margin?.bottom ?: 0, context, false)
        )

        // This is the local FrameLayout params declared above, not this view's own params.
        descriptionText.layoutParams = layoutParams
        addView(descriptionText)
        // Added after both texts, so the image appears below the description even though it was
        // built first.
        addView(parentContainer)

        // A missing asset is passed as an empty string.
        val imageUrl = AssetUrlBuilder.build(question.image?.asset ?: "")
        DebugLogger.debugLog("ImageUrl", imageUrl)
        // The load runs off the main thread and gets the outer frame size plus the image settings,
        // so it can use the same dimensions computed above.
        CoroutineScope(Dispatchers.IO).launch {
            SurveyWidgetImageLoader(imageUrl, imageView, this@SurveyQuestionView2, imgWidth, imgHeight, question.image).load()
        }

        // Converts 39 dp to pixels with rounding, e.g. density 2.75 gives 107.25 + 0.5 = 107.75,
        // truncated to 107 px.
        val heightInDp = (39 * context.resources.displayMetrics.density + 0.5f).toInt()

        val btnSubmitLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInDp)
        // These margins are raw pixels and are not passed through ScaleUtils.
        btnSubmitLayoutParams.setMargins(30, 20, 30, 20)
        // This drawable becomes the input field's background, not the button's.
        val buttonBorder = GradientDrawable()
        buttonBorder.shape = GradientDrawable.RECTANGLE
        buttonBorder.cornerRadius = 20f
        buttonBorder.setColor(Color.TRANSPARENT)
        buttonBorder.setStroke(
                2,
                try {
                    // If the secondary colour cannot be parsed, the error is logged and the stroke
                    // falls back to black instead of failing the whole layout.
                    ColorParser.parseColor(question.secondaryColor)
                } catch (e: IllegalArgumentException) {
                    val category = SentinelCategory.ApiValidation
                    val subCategory = SentinelSubCategory.TRACK
                    DebugLogger.errorLog("", "", e)
                    Color.BLACK
                }
        )

        val radiiSelectedDrawable = GradientDrawable()
        radiiSelectedDrawable.shape = GradientDrawable.RECTANGLE
        radiiSelectedDrawable.cornerRadius = 60f
        // The submit button is filled with the primary colour, and the same colour is used for the
        // typed text.
        radiiSelectedDrawable.setColor(ColorParser.parseColor(question.primaryColor))

        val submitBtn = Button(context)
        submitBtn.layoutParams = btnSubmitLayoutParams
        submitBtn.background = radiiSelectedDrawable
        submitBtn.text = "Submit"
        submitBtn.textSize = 13f
        submitBtn.setTextColor(ColorParser.parseColor("#ffffff"))

        // Converts 96 dp to pixels the same way as the button height, giving a fixed multi-line
        // height for the input.
        val inputHeightInDp = (96 * context.resources.displayMetrics.density + 0.5f).toInt()

        val edtInputLayoutParams =
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        inputHeightInDp
                )
        // The horizontal margins are a scaled 30, and the vertical margins repeat the question
        // text's top and bottom margins.
        edtInputLayoutParams.setMargins(
                ScaleUtils.scaleWidth(30, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(30, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, context, false)
        )

        val input = EditText(context)
        input.hint = "Enter your answer"
        input.textSize = 12f
        // TOP gravity keeps typed text at the top of the tall field instead of vertically centred.
        input.gravity = Gravity.TOP
        // This padding is raw pixels, with none on the right.
        input.setPadding(20, 20, 0, 20)
        input.layoutParams = edtInputLayoutParams
        input.background = buttonBorder
        input.setTextColor(ColorParser.parseColor(question.primaryColor))

        submitBtn.setOnClickListener {
            try {
                val jsonArray = JSONArray()
                // Concatenation turns the Editable into a plain String, so an empty field still
                // sends an array holding one empty string.
                jsonArray.put("" + input.text)
                Runnable { }
                // The listener is called on the click thread with the new array each time, so
                // repeated presses deliver repeated answers.
                selectionListener.onSelectionChanged(jsonArray)
            } catch (e: JSONException) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog("", "", e)
                // After logging, either exception is rethrown unchecked, which propagates out of
                // the click handler.
                throw RuntimeException(e)
            } catch (e: IOException) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog("", "", e)
                throw RuntimeException(e)
            }
        }

        val layoutInLayout = LinearLayout(context)
        layoutInLayout.orientation = LinearLayout.VERTICAL
        layoutInLayout.gravity = Gravity.CENTER
        layoutInLayout.addView(input)
        val view = View(context)
        // A fixed 70 px spacer separates the input from the submit button.
        val layout = LayoutParams(LayoutParams.WRAP_CONTENT, 70)
        view.layoutParams = layout
        layoutInLayout.addView(view)
        layoutInLayout.addView(submitBtn)

        // The input block is added last, below the image container.
        addView(layoutInLayout)
    }
}
