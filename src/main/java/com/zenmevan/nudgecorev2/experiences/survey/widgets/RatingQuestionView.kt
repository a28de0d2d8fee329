/*
 * Builds a rating question as a vertical, centred LinearLayout, adding in order a bold question
 * text, the description, an image area and a rating bar. SurveyImageLoader loads the image on an
 * IO coroutine into a RoundedImageView sized from the scaled image props. The rating bar takes
 * maxValue and primaryColor from the question. It reports changes to a RatingChangeHandler built
 * with the bar and this view, and getSelectionListener hands that handler the listener it reports
 * to.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Typeface
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.experiences.survey.model.Text
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Rating question: question, description, optional image, then a RatingBar2 of maxValue boxes
 * (5 by default). A chosen rating is reported through RatingChangeHandler as ["n"].
 */
class RatingQuestionView(
    context: ContextThemeWrapper,
    question: SurveyQuestion,
    private val listener: OnSelectionChangedListener
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(textView(question.question, true))
        addView(textView(question.description, false))

        val image = question.image
        // Width is scaled even with no asset, so an image without an asset keeps its width but
        // gets zero height.
        val width = ScaleUtils.scaleWidth(image?.width ?: 0, context, false)
        // Without an asset the image takes no height.
        val height = if (image?.asset == null) 0 else ScaleUtils.scaleHeight(image.height ?: 0, context, false)
        val imageView = RoundedImageView(context)
        // roundness defaults to 60 before scaling.
        imageView.cornerRadius = ScaleUtils.scaleWidth(image?.roundness ?: 60, context, false).toFloat()
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = LayoutParams(width, height).apply { gravity = Gravity.CENTER_HORIZONTAL }
        addView(imageView)
        // The loader receives this view, the scaled bounds and the image props. A missing asset
        // passes "" to AssetUrlBuilder.
        CoroutineScope(Dispatchers.IO).launch {
            SurveyImageLoader(AssetUrlBuilder.build(image?.asset ?: ""), imageView, this@RatingQuestionView, width, height, image).load()
        }

        val ratingBar = RatingBar2(context)
        ratingBar.gravity = Gravity.CENTER
        ratingBar.setMaxRating(question.maxValue ?: 5)
        // A null primaryColor gives black; a malformed one throws here and stops construction.
        ratingBar.setPrimaryColor(ColorParser.parseColor(question.primaryColor))
        // The handler gets both the bar and this view, so it can read the rating and reach the
        // listener.
        ratingBar.setOnRatingChangeListener(RatingChangeHandler(ratingBar, this))
        addView(ratingBar)
    }

    /**
     * Exposes the private listener so the rating handler can forward answers.
     */
    fun getSelectionListener(): OnSelectionChangedListener = listener

    /**
     * Same text rules as the other question views: size scaled from fontSize (12 by default),
     * "ff_fv" font when both are set, and scaled padding and margins.
     */
    private fun textView(text: Text, bold: Boolean): TextView {
        // sw and sh turn a null dimension into 0 before scaling, so unset padding and margins come
        // out as zero.
        val sw = { v: Int? -> ScaleUtils.scaleWidth(v ?: 0, context, false) }
        val sh = { v: Int? -> ScaleUtils.scaleHeight(v ?: 0, context, false) }
        return TextView(context).apply {
            this.text = text.text
            // Size is scaled like a height and applied in raw pixels, so no extra sp scaling
            // happens. Example: a null fontSize becomes 12 before scaling.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sh(text.fontSize ?: 12).toFloat())
            setTextColor(ColorParser.parseColor(text.fontColor))
            // A custom typeface loaded below replaces the one set here.
            if (bold) setTypeface(null, Typeface.BOLD)
            if (text.ff != null && text.fv != null) {
                // The lookup runs only when a FontRepository instance exists; a null result leaves
                // the current typeface.
                FontRepository.getInstance()?.let { FontRepository.loadTypeface("${text.ff}_${text.fv}", context) }?.let { typeface = it }
            }
            // Any alignment other than "center" or "right", null included, gives left.
            gravity = when (text.alignment) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }
            // Horizontal values scale with width and vertical values with height.
            setPadding(sw(text.padding?.left), sh(text.padding?.top), sw(text.padding?.right), sh(text.padding?.bottom))
            // Full width, so gravity places the text within the whole row.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(sw(text.margin?.left), sh(text.margin?.top), sw(text.margin?.right), sh(text.margin?.bottom))
            }
        }
    }
}
