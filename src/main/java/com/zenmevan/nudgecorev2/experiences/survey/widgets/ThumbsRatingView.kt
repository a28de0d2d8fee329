/*
 * Builds a vertical survey widget with a question, a description, an optional image and two round
 * thumbs-up and thumbs-down buttons. The constructor lays everything out from the SurveyQuestion's
 * settings, scaling sizes through ScaleUtils, then starts an asynchronous image load through
 * SurveyImageViewLoader. Tapping a button toggles selectedAnswer and restyles both buttons from
 * that one state. It then reports "1" for like or "0" for dislike to the listener as a one-element
 * JSONArray. The buttons are made in field initializers, so they already exist when init adds them
 * and sets their click handlers.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

/**
 * The question is only read during construction, while the listener is kept for the later
 * selection callbacks.
 */
class ThumbsRatingView @JvmOverloads constructor(context: ContextThemeWrapper
    , question: SurveyQuestion
    , private val onSelectionChangedListener: OnSelectionChangedListener
    , attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    /**
     * Holds "like", "dislike" or null, where null means no choice: at start and after the chosen
     * button is tapped again.
     */
    private var selectedAnswer: String? = null
    /**
     * Field initializers run before init in declaration order, so both buttons exist before init
     * places them in the row.
     */
    private val likeButton = createEmojiButton("👍")
    private val dislikeButton = createEmojiButton("👎")

    init {

        // The widget wraps its content in width, fills its parent's height and is centered in it.
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT,
        ).apply {
            gravity = Gravity.CENTER
        }
        orientation = VERTICAL
        gravity = Gravity.CENTER

        val imageRoot = RoundedImageView(context)
        val imageConfig = question.image
        DebugLogger.debugLog("Image Roundness",imageConfig?.roundness.toString())
        // Corner radius defaults to 60 units before scaling when the image settings or their
        // roundness are absent.
        imageRoot.cornerRadius = ScaleUtils.scaleWidth(imageConfig?.roundness ?: 60, context, false).toFloat()

        // Absent image settings give a width and height of 0 before scaling.
        var width = ScaleUtils.scaleWidth(imageConfig?.width ?: 0, context, false)
        var height = ScaleUtils.scaleHeight(imageConfig?.height ?: 0, context, false)
        // With no asset the container height becomes 0, so the image takes no vertical space while
        // the width stays as set; for example 300 by 200 with no asset becomes 300 by 0.
        if(imageConfig?.asset == null) {
            height = 0
        }

        // The image is the container size minus scaled padding on both sides and minus the
        // border's top width, unscaled, for both dimensions; with a scaled height of 200, scaled
        // paddings of 10 and 10 and a border top of 2, the height is 178.
        val imageParams = LinearLayout.LayoutParams(
            /* width = */ width - ScaleUtils.scaleWidth(imageConfig?.padding?.left ?: 0, context, false) - ScaleUtils.scaleWidth(imageConfig?.padding?.right ?: 0, context, false) - (imageConfig?.border?.top ?: 0),
            /* height = */ height - ScaleUtils.scaleHeight(imageConfig?.padding?.top ?: 0, context, false) - ScaleUtils.scaleHeight(imageConfig?.padding?.bottom ?: 0, context, false) - (imageConfig?.border?.top ?: 0)
        )


        imageRoot.scaleType = ImageView.ScaleType.CENTER_CROP
        DebugLogger.debugLog("Image Dimension","$width, $height")


        // Unknown or absent alignment strings map to NO_GRAVITY, which adds no bits to the
        // combined gravity.
        val horiAlignment = when (imageConfig?.horiAlignment) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.NO_GRAVITY
        }

        val verAlignment = when (imageConfig?.verAlignment) {
            "top" -> Gravity.TOP
            "center" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.NO_GRAVITY
        }

        // NO_GRAVITY is 0, so the OR keeps only the two axis bits; "center" and "top" give
        // CENTER_HORIZONTAL or TOP.
        val imageGravity = Gravity.NO_GRAVITY or horiAlignment or verAlignment


        imageParams.gravity = imageGravity
        imageRoot.layoutParams = imageParams

        // The container has the full configured size, so the padding set below sits between its
        // edge and the smaller image.
        var linearLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                /* width = */ width,
                /* height = */ height,
            )
            gravity = imageGravity
        }
        (linearLayout.layoutParams as LayoutParams).apply {
            // Sets the container's own layout gravity so the wrapper positions it, in addition to
            // the gravity it applies to its child.
            gravity = imageGravity
        }

        linearLayout.setPadding(
            ScaleUtils.scaleWidth(imageConfig?.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(imageConfig?.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(imageConfig?.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(imageConfig?.padding?.bottom ?: 0, context, false)
        )

        (linearLayout.layoutParams as LayoutParams).apply {
            // Margins go on the container's params, which are still the ones assigned when it was
            // created.
            setMargins(
                ScaleUtils.scaleWidth(imageConfig?.margin?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(imageConfig?.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(imageConfig?.margin?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(imageConfig?.margin?.bottom ?: 0, context, false)
            )
        }


        // The wrapper spans the full width, so the container's layout gravity can place it left,
        // center or right.
        val imageWrapper = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            gravity = imageGravity
            (layoutParams as LayoutParams).apply {
                gravity = imageGravity
            }
        }

        // Nesting is wrapper, then container, then image; the container carries the padding,
        // margins, border and clipping.
        linearLayout.addView(imageRoot)
        imageWrapper.addView(linearLayout)

        // Border and clipping are applied only when hasBorder is exactly true; null or false
        // leaves the container plain.
        if(imageConfig?.hasBorder == true) {
            val topBorder = imageConfig.border?.top?.toFloat() ?: 0f
            val rightBorder = imageConfig.border?.right?.toFloat() ?: 0f
            val bottomBorder = imageConfig.border?.bottom?.toFloat() ?: 0f
            val leftBorder = imageConfig.border?.left?.toFloat() ?: 0f

            // An absent border color falls back to a fixed default, and an absent opacity to 0.
            val borderColor =  imageConfig.borderColor ?: "#FFFFFF"
            val borderColorValue = ColorParser.parseColor(borderColor)

            // The border radius uses the raw roundness and defaults to 0 here, unlike the scaled
            // default of 60 used for the image.
            val cornerRadius = imageConfig.roundness?.toFloat() ?: 0f
            val opacity = imageConfig.borderOpacity ?: 0

            // Create the custom border drawable
            val customDrawable = BorderDrawable(
                topBorder,
                rightBorder,
                bottomBorder,
                leftBorder,
                borderColorValue,
                cornerRadius,
                opacity,
                0,
                0
            )

            val radius = imageConfig.roundness?.toFloat() ?: 0f
            // The outline and clipping are set on the image container, so its content is
            // clipped to this radius. The radius here is unscaled, unlike the image's
            // cornerRadius.
            linearLayout.outlineProvider = RoundedOutlineProvider(radius)
            linearLayout.clipToOutline = true


            // Apply the drawable as the image container's background
            linearLayout.background = customDrawable
        }

        val chooseRatingTextView = TextView(context).apply {
            text = "Choose Rating"
            setTextColor(Color.GRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, ScaleUtils.scaleHeight(20, context, false).toFloat())
            gravity = Gravity.CENTER
            setPadding(
                /* left = */ ScaleUtils.scaleWidth(0, context, false),
                /* top = */ ScaleUtils.scaleHeight(0, context, false),
                /* right = */ ScaleUtils.scaleWidth(0, context, false),
                /* bottom = */ ScaleUtils.scaleHeight(40, context, false)
            )
        }

        // Question, description and image come first
        addView(createQuestionView(question))
        addView(createDescriptionView(question))
        addView(imageWrapper)
        // The load starts after the wrapper is added and gets the container's full width and
        // height, not the padded image size.
        loadImage(imageConfig?.asset ?: "", imageRoot, question.image, width = width, height = height)
        // The button row comes last; its padding is in raw pixels, unlike the scaled values above.
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 24)
            addView(likeButton)
            addView(dislikeButton)
        })

        // Both handlers go through updateSelection, which toggles the state, restyles both buttons
        // and reports the result.
        likeButton.setOnClickListener{ updateSelection("like")}
        dislikeButton.setOnClickListener{ updateSelection("dislike")}

    }

    /**
     * The 180 by 180 size and the margins are raw pixels; the single emoji label is drawn at 36sp
     * on an oval in the neutral fill.
     */
    private fun createEmojiButton(label: String): AppCompatTextView {
        return AppCompatTextView(context).apply {
            text = label
            textSize = 36f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(android.graphics.Color.DKGRAY)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorParser.parseColor("#F2F2F2"))
            }
            layoutParams = LayoutParams(180, 180).apply {
                setMargins(32, 16, 32, 16) // optional: makes spacing even
            }
        }
    }

    private fun updateSelection(selected: String) {
        // Tapping the current choice clears it, and tapping the other one switches; null then
        // "like" then "dislike" then "dislike" again ends at null.
        selectedAnswer = if (selectedAnswer == selected) null else selected

        // Both buttons get new drawables on every call and are redrawn from selectedAnswer alone,
        // so only the chosen one has the highlight fill with white text.
        likeButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                if (selectedAnswer == "like") ColorParser.parseColor("#1976D2") else  ColorParser.parseColor("#F2F2F2")
            )
        }
        likeButton.setTextColor(
            if (selectedAnswer == "like") Color.WHITE else Color.DKGRAY
        )

        dislikeButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                if (selectedAnswer == "dislike") ColorParser.parseColor("#1976D2") else  ColorParser.parseColor("#F2F2F2")
            )
        }
        dislikeButton.setTextColor(
            if (selectedAnswer == "dislike") Color.WHITE else Color.DKGRAY
        )

        // A cleared choice matches neither branch, so the listener is not told when an answer is
        // removed.
        when (selectedAnswer) {
            "like" -> {
                try {
                    // The listener receives a one-element JSONArray holding the string "1" for
                    // like.
                    onSelectionChangedListener.onSelectionChanged(
                        JSONArray().put("1"))
                } catch (e: JSONException) {

                    DebugLogger.errorLog("", "", e)
                    // JSON and IO errors from the listener are logged, then rethrown unchecked, so
                    // they propagate out of the click handler.
                    throw RuntimeException(e)
                } catch (e: IOException) {
                    DebugLogger.errorLog("", "", e)
                    throw RuntimeException(e)
                }
            }

            "dislike" -> {
                try {
                    // Dislike is reported in the same shape, holding the string "0".
                    onSelectionChangedListener.onSelectionChanged(
                        JSONArray().put(
                            "0"
                        ))
                } catch (e: JSONException) {
                    DebugLogger.errorLog("", "", e)
                    throw RuntimeException(e)
                } catch (e: IOException) {
                    DebugLogger.errorLog("", "", e)
                    throw RuntimeException(e)
                }
            }
        }
    }

    /**
     * Builds the description view from question.description; font size defaults to 12 before
     * scaling, and unknown alignment falls back to left.
     */
    fun createDescriptionView(question: SurveyQuestion): TextView {
        return TextView(context).apply {
            text = question.description.text
            // The unit is raw pixels, so the scaled value is used directly as the text size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(question.description.fontSize ?: 12, this.context, false).toFloat())
            setTextColor(ColorParser.parseColor(question.description.fontColor))
            gravity = when (question.description.alignment) {
                "left" -> Gravity.LEFT
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setPadding(
                /* left = */ ScaleUtils.scaleWidth(question.description.padding?.left ?: 0, this.context, false),
                /* top = */ ScaleUtils.scaleHeight(question.description.padding?.top ?: 0, this.context, false),
                /* right = */ ScaleUtils.scaleWidth(question.description.padding?.right ?: 0, this.context, false),
                /* bottom = */ ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0, this.context, false)
            )

            var typeface: Typeface? = null

                // A custom typeface is tried only when both ff and fv are set; the key joins them
                // with an underscore, so "A" and "B" give "A_B".
                if (question.description.ff != null && question.description.fv != null) {
                    DebugLogger.debugLog("FontText", "Calling Save8")
                    val fontName = "${question.description.ff}_${question.description.fv}"
                    // Loading is skipped when the repository returns no cache; then, or when
                    // loadTypeface returns null, the default typeface stays.
                    val cachedFonts = FontRepository.cachedFonts()
                    if (cachedFonts != null) {
                        typeface = FontRepository.loadTypeface(fontName, this@ThumbsRatingView.context)
                    }

                    if (typeface != null) {
                        DebugLogger.debugLog("FontText", "Calling Save7")
                        setTypeface(typeface)
                        // Invalidates the whole widget, not only this text view, after the
                        // typeface changes.
                        this@ThumbsRatingView.invalidate()
                    }
                }

            // Fills the width, so the text's gravity, not the view's position, sets the alignment;
            // margins are scaled like the padding.
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply{
                setMargins(
                    /* left = */ ScaleUtils.scaleWidth(question.description.margin?.left ?: 0, this@ThumbsRatingView.context, false),
                    /* top = */ ScaleUtils.scaleHeight(question.description.margin?.top ?: 0, this@ThumbsRatingView.context, false),
                    /* right = */ ScaleUtils.scaleWidth(question.description.margin?.right ?: 0, this@ThumbsRatingView.context, false),
                    /* bottom = */ ScaleUtils.scaleHeight(question.description.margin?.bottom ?: 0, this@ThumbsRatingView.context, false)
                )
            }
        }
    }

    /**
     * Builds the full URL from the asset path and runs SurveyImageViewLoader in a new
     * CoroutineScope on the IO dispatcher, so this returns at once; the loader gets this widget
     * and the container's target size.
     */
    fun loadImage(imageUrl: String, image: RoundedImageView, imageConfig: Image?, width: Int, height: Int){
        val url = AssetUrlBuilder.buildUrl(imageUrl)
        DebugLogger.debugLog("ImageUrl",url)
        CoroutineScope(Dispatchers.IO).launch {
            SurveyImageViewLoader(url, image, this@ThumbsRatingView, width, height, imageConfig).load()
        }
    }

    /**
     * Built like the description view but bold by default; a custom typeface, when it loads,
     * replaces that bold style.
     */
    fun createQuestionView(question: SurveyQuestion): TextView {
        return TextView(context).apply {
            text = question.question.text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(question.question.fontSize ?: 12, this.context, false).toFloat())
            setTextColor(ColorParser.parseColor(question.question.fontColor))
            // The null family keeps the default font family and only applies the bold style.
            setTypeface(null, Typeface.BOLD)
            gravity = when (question.question.alignment) {
                "left" -> Gravity.LEFT
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setPadding(
                ScaleUtils.scaleWidth(question.question.padding?.left ?: 0, this.context, false),
                ScaleUtils.scaleHeight(question.question.padding?.top ?: 0, this.context, false),
                ScaleUtils.scaleWidth(question.question.padding?.right ?: 0, this.context, false),
                ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0, this.context, false)
            )

            var typeface: Typeface? = null

                if (question.question.ff != null && question.question.fv != null) {
                    DebugLogger.debugLog("FontText", "Calling Save8")
                    val fontName = "${question.question.ff}_${question.question.fv}"
                    val cachedFonts = FontRepository.cachedFonts()
                    if (cachedFonts != null) {
                        typeface = FontRepository.loadTypeface(fontName, this@ThumbsRatingView.context)
                    }

                    if (typeface != null) {
                        DebugLogger.debugLog("FontText", "Calling Save7")
                        setTypeface(typeface)
                        this@ThumbsRatingView.invalidate()
                    }
                }

            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    /* left = */ ScaleUtils.scaleWidth(question.question.margin?.left ?: 0, this@ThumbsRatingView.context, false),
                    /* top = */ ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, this@ThumbsRatingView.context, false),
                    /* right = */ ScaleUtils.scaleWidth(question.question.margin?.right ?: 0, this@ThumbsRatingView.context, false),
                    /* bottom = */ ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, this@ThumbsRatingView.context, false)
                )
            }
        }
    }

}
