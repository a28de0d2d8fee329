/*
 * Renders one survey question as a vertical stack: the question text, then the description, then
 * an image row whose bitmap is loaded in the background, and finally a horizontal row of five
 * emoji rating buttons. Everything is built once in buildQuestion, which the constructor calls.
 * Tapping an emoji goes to onEmojiClicked. That method stores the tapped index in selectedRating
 * and redraws the icons. It then reports the 1-based rating to the OnSelectionChangedListener
 * after a short delay on the IO dispatcher.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.R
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.util.Objects

/**
 * Vertical LinearLayout that holds the rating widget; the nullable themed context is passed
 * straight to LinearLayout, and the listener is kept so the click handler can report selections.
 */
class WidgetHost(context: ContextThemeWrapper?, question: SurveyQuestion, private val selectionListener: OnSelectionChangedListener) : LinearLayout(
    context
) {
    /**
     * Only the size of this array is used here; it sets how many rating buttons are built, and
     * each index lines up with the same index in selectedIcons and unselectedIcons.
     */
    val ratingLabels: Array<String> = arrayOf("Very bad", "Bad", "Okayish", "Good", "Amazing!")
    /**
     * Indexed by rating position, so it needs at least as many entries as ratingLabels or the
     * click handler throws ArrayIndexOutOfBoundsException.
     */
    val selectedIcons: Array<Int> = arrayOf(
        R.drawable.first_emoji,
        R.drawable.second_emoji,
        R.drawable.third_emoji,
        R.drawable.fourth_emoji,
        R.drawable.fifth_emoji
    )
    val unselectedIcons: Array<Int> = arrayOf(
        R.drawable.first_emoji_unselected,
        R.drawable.second_emoji_unselected,
        R.drawable.third_emoji_unselected,
        R.drawable.fourth_emoji_unselected,
        R.drawable.fifth_emoji_unselected
    )
    /**
     * -1.0 means nothing has been picked yet; a tap sets it to the tapped index, 0 to 4.
     */
    var selectedRating: Double = -1.0

    init {
        DebugLogger.debugLog("moodboard", "widget called")
        this.orientation = VERTICAL // Set root layout orientation to VERTICAL

        ColorParser.parseColor(question.primaryColor)
        ColorParser.parseColor(question.secondaryColor)

        // Runs during construction so the child views exist as soon as the widget is created;
        // buildQuestion never removes existing children, so calling it again would add a second
        // full set.
        buildQuestion(question)
    }

    fun buildQuestion(question: SurveyQuestion) {
        // These params are applied to the host itself: wrap the width, fill the parent's height.
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )

        layoutParams.gravity = Gravity.CENTER
        setLayoutParams(layoutParams)
        this.orientation = VERTICAL //Setting the root layout to be VERTICAL
        this.gravity = Gravity.CENTER

        val image: RoundedImageView = RoundedImageView(getContext())
        DebugLogger.debugLog("Image Roundness", ""+ question.image?.roundness)
        image.setCornerRadius(
            ScaleUtils.scaleWidth(
                question.image?.roundness ?: 60,
                getContext(),
                false
            ).toFloat()
        )

        // Scale image dimensions once
        val imageWidth: Int =
            ScaleUtils.scaleWidth(question.image?.width ?: 0, getContext(), false)
        // Declared var because it is forced to 0 when there is no asset, which collapses the image
        // wrapper and the image to zero height.
        var imageHeight: Int = ScaleUtils.scaleHeight(question.image?.height ?: 0, getContext(), false)

        // Check if assetUrl is valid
        if (question.image?.asset == null) {
            // Set imageHeight to 0 if assetUrl is invalid
            imageHeight = 0
        }

        // Calculate effective width and height
        val effectiveWidth: Int =
            imageWidth - ScaleUtils.scaleWidth(question.image?.padding?.left ?: 0, getContext(), false) - ScaleUtils.scaleWidth(
                question.image?.padding?.right ?: 0, getContext(), false
            ) - (question.image?.border?.top ?: 0)
        // The inner image size is the scaled outer size minus the scaled padding on both sides;
        // the width also subtracts the unscaled top border width.
        val effectiveHeight: Int =
            imageHeight - ScaleUtils.scaleHeight(question.image?.padding?.top ?: 0, getContext(), false) - ScaleUtils.scaleHeight(
                question.image?.padding?.bottom ?: 0, getContext(), false
            )

        // The top border is subtracted again for the height; for example, with a scale of 1, width
        // 300, height 200, all padding 10 and border top 2, the width is 300-10-10-2 = 278 and the
        // layout height is (200-10-10)-2 = 178.
        val imageLayout: LayoutParams =
            LayoutParams(effectiveWidth, effectiveHeight - (question.image?.border?.top ?: 0))

        image.setScaleType(ImageView.ScaleType.CENTER_CROP)

        DebugLogger.debugLog("Image Dimension", "" + imageWidth + ", " + imageHeight)

        // Objects.equals compares safely when image or alignment is null; a null or unrecognised
        // alignment leaves NO_GRAVITY for that axis.
        var horizontalGravity: Int = Gravity.NO_GRAVITY
        if (Objects.equals(question.image?.horiAlignment, "left")) {
            horizontalGravity = Gravity.START
        } else if (Objects.equals(question.image?.horiAlignment, "right")) {
            horizontalGravity = Gravity.END
        } else if (Objects.equals(question.image?.horiAlignment, "center")) {
            horizontalGravity = Gravity.CENTER_HORIZONTAL
        }

        var verticalGravity: Int = Gravity.NO_GRAVITY
        if (Objects.equals(question.image?.verAlignment, "top")) {
            verticalGravity = Gravity.TOP
        } else if (Objects.equals(question.image?.verAlignment, "bottom")) {
            verticalGravity = Gravity.BOTTOM
        } else if (Objects.equals(question.image?.verAlignment, "center")) {
            verticalGravity = Gravity.CENTER_VERTICAL
        }

        // Horizontal and vertical gravity flags occupy separate bits, so OR-ing them combines
        // both; "left" with "top" gives START|TOP.
        val combinedGravity: Int = horizontalGravity or verticalGravity
        imageLayout.gravity = combinedGravity
        image.setLayoutParams(imageLayout)

        // The wrapper keeps the full scaled image size, and the padding set just below shrinks its
        // content area to the effective size computed above.
        val imageWrapperLayout: LayoutParams = LayoutParams(imageWidth, imageHeight)
        val imageWrapper: LinearLayout = LinearLayout(getContext())
        imageWrapper.setGravity(combinedGravity)
        imageWrapperLayout.gravity = combinedGravity
        // Set padding
        imageWrapper.setPadding(
            ScaleUtils.scaleWidth(question.image?.padding?.left ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.image?.padding?.top ?: 0, getContext(), false),
            ScaleUtils.scaleWidth(question.image?.padding?.right ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.image?.padding?.bottom ?: 0, getContext(), false)
        )
        // Set margin
        imageWrapperLayout.setMargins(
            ScaleUtils.scaleWidth(question.image?.margin?.left ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.image?.margin?.top ?: 0, getContext(), false),
            ScaleUtils.scaleWidth(question.image?.margin?.right ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.image?.margin?.bottom ?: 0, getContext(), false)
        )
        imageWrapper.setLayoutParams(imageWrapperLayout)
        imageWrapper.addView(image)

        val wrapperLayout: LinearLayout = LinearLayout(
            getContext()
        )
        val layoutsParams: LayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // The same combined gravity positions the image wrapper inside this full-width row.
        wrapperLayout.setGravity(combinedGravity)
        layoutsParams.gravity = combinedGravity
        wrapperLayout.addView(imageWrapper)

        // The border drawable becomes the image wrapper's background. A null border colour falls
        // back to white, and null side widths or opacity fall back to 0. Its corner radius is the
        // raw roundness value, while the image's own corners use the scaled value.
        if (question.image?.hasBorder == true) {
            // Each side reads its own border width.
            val top: Float = question.image?.border?.top?.toFloat() ?: 0f
            val bottom: Float = question.image?.border?.bottom?.toFloat() ?: 0f
            val left: Float = question.image?.border?.left?.toFloat() ?: 0f
            val right: Float = question.image?.border?.right?.toFloat() ?: 0f
            val borderColor: Int = ColorParser.parseColor(
                question.image?.borderColor ?: "#FFFFFF"
            )
            val cornerRadius: Float = question.image?.roundness?.toFloat() ?: 0f
            val borderOpacity: Int = question.image?.borderOpacity ?: 0

            val border = BorderDrawable(
                top, right, bottom, left,
                borderColor,
                cornerRadius,
                borderOpacity,
                0,
                0
            )

            val radius: Float = question.image?.roundness?.toFloat() ?: 0f
            // The rounded outline is applied to the whole widget, the border to the image wrapper
            outlineProvider = RoundedOutlineProvider(radius)
            // Clips the whole host, including the question text and rating row, to the rounded
            // outline from the line above.
            clipToOutline = true
            imageWrapper.background = border
        }

        val question_heading = TextView(getContext())
        question_heading.text = "Choose Rating"
        question_heading.setTextColor(Color.GRAY)
        question_heading.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            ScaleUtils.scaleHeight(20, context, false).toFloat()
        )
        question_heading.gravity = Gravity.CENTER
        question_heading.setPadding(
            ScaleUtils.scaleWidth(0, context, false),
            ScaleUtils.scaleHeight(0, context, false),
            ScaleUtils.scaleWidth(0, context, false),
            ScaleUtils.scaleHeight(40, context, false)
        )

        // Create main question text view
        val questionText: TextView = TextView(getContext())

        // Set main question text view properties
        questionText.text = question.question!!.text
        // Text size is given in pixels, taken from the scaled font size, which defaults to 12.
        // question.question is dereferenced with !!, so a question with no text block throws
        // NullPointerException during construction.
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.question!!.fontSize ?: 12, questionText.context, false).toFloat())
        questionText.setTextColor(ColorParser.parseColor(question.question!!.fontColor))
        questionText.setTypeface(null, Typeface.BOLD)
        // "center" and "right" map to those gravities; any other value, including null,
        // left-aligns.
        questionText.setGravity(if (Objects.equals(question.question!!.alignment, "center")) Gravity.CENTER else if (Objects.equals(question.question!!.alignment, "right")) Gravity.RIGHT else Gravity.LEFT)
        questionText.setPadding(
            ScaleUtils.scaleWidth(question.question!!.padding?.left ?: 0, questionText.context, false),
            ScaleUtils.scaleHeight(question.question!!.padding?.top ?: 0, questionText.context, false),
            ScaleUtils.scaleWidth(question.question!!.padding?.right ?: 0, questionText.context, false),
            ScaleUtils.scaleHeight(question.question!!.padding?.bottom ?: 0, questionText.context, false)
        )
        // A custom font is tried only when both ff and fv are set. The key is built as ff + "_" +
        // fv, and loading is attempted only when the FontRepository instance exists. If a typeface
        // comes back it replaces the bold default set above, otherwise the text stays bold.
        if (question.question!!.ff != null && question.question!!.fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val  font = question.question!!.ff+"_"+question.question!!.fv
            var fontTypeFace: Typeface? = null
            if(FontRepository.instance()!=null){
                fontTypeFace = FontRepository.loadTypeface(font!!, getContext())
            }

            if (fontTypeFace != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                questionText.setTypeface(fontTypeFace)
                invalidate()
            }
        }

        // Apply main question text view layout parameters
        val questionLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        questionLayout.setMargins(
            ScaleUtils.scaleWidth(question.question!!.margin?.left ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.question!!.margin?.top ?: 0, getContext(), false),
            ScaleUtils.scaleWidth(question.question!!.margin?.right ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.question!!.margin?.bottom ?: 0, getContext(), false)
        )
        questionText.setLayoutParams(questionLayout)
        // The addView order decides the vertical order: question text first, then description,
        // then the image row, then the rating picker.
        addView(questionText)

        // Create description text view
        val descriptionText: TextView = TextView(getContext())

        // Set description text view properties
        descriptionText.text = question.description!!.text
        // question.description is also dereferenced with !!, so a missing description throws
        // NullPointerException while the widget is being built.
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.description!!.fontSize ?: 12, descriptionText.context, false).toFloat())
        descriptionText.setTextColor(ColorParser.parseColor(question.description!!.fontColor))
        descriptionText.setGravity(if (Objects.equals(question.description!!.alignment, "center")) Gravity.CENTER else if (Objects.equals(question.description!!.alignment, "right")) Gravity.RIGHT else Gravity.LEFT)
        descriptionText.setPadding(
            ScaleUtils.scaleWidth(question.description!!.padding?.left ?: 0, descriptionText.context, false),
            ScaleUtils.scaleHeight(question.description!!.padding?.top ?: 0, descriptionText.context, false),
            ScaleUtils.scaleWidth(question.description!!.padding?.right ?: 0, descriptionText.context, false),
            ScaleUtils.scaleHeight(question.description!!.padding?.bottom ?: 0, descriptionText.context, false)
        )
        // The font lookup follows the same rules as for the question text, but here the fallback
        // is the TextView's default typeface, since the description was never made bold.
        if (question.description!!.ff != null && question.description!!.fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val  font = question.description!!.ff+"_"+question.description!!.fv
            var fontTypeFace: Typeface? = null
            if(FontRepository.instance()!=null){
                fontTypeFace = FontRepository.loadTypeface(font!!, getContext())
            }

            if (fontTypeFace != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                descriptionText.setTypeface(fontTypeFace)
                invalidate()
            }
        }

        // Apply description text view layout parameters
        val descriptionLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        descriptionLayout.setMargins(
            ScaleUtils.scaleWidth(question.description!!.margin?.left ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.description!!.margin?.top ?: 0, getContext(), false),
            ScaleUtils.scaleWidth(question.description!!.margin?.right ?: 0, getContext(), false),
            ScaleUtils.scaleHeight(question.description!!.margin?.bottom ?: 0, getContext(), false)
        )
        descriptionText.setLayoutParams(descriptionLayout)
        addView(descriptionText)

        // This row holds only the image wrapper; it appears even when the wrapper has collapsed to
        // zero height.
        addView(wrapperLayout)

        // A missing asset becomes an empty string before AssetUrlBuilder builds the final URL.
        val imageUrl: String = question.image?.asset ?: ""
        val imageurl: String = AssetUrlBuilder.buildUrl(imageUrl)
        DebugLogger.debugLog("ImageUrl", imageurl)
        // ImageLoader gets the target view, this host and the outer scaled size. Its load() runs
        // on the IO dispatcher in a new standalone scope, so construction does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            ImageLoader(
                imageurl,
                image,
                this@WidgetHost,
                imageWidth,
                imageHeight,
                question.image
            ).load()
        }

        // --- Build Rating Picker --- //
        val ratingPicker: LinearLayout = LinearLayout(getContext())
        ratingPicker.setOrientation(LinearLayout.HORIZONTAL)
        ratingPicker.setGravity(Gravity.CENTER)

        // Builds one tappable vertical cell per rating position. The loop index i is captured by
        // the click lambda so each cell reports its own position.
        for (i in ratingLabels.indices) {
            val widgetLayoutParams: LayoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            // The gap between cells is 20 raw pixels and is not passed through ScaleUtils, unlike
            // most sizes in this widget.
            widgetLayoutParams.rightMargin = 20

            val ratingWidget: LinearLayout = LinearLayout(getContext())
            ratingWidget.setLayoutParams(widgetLayoutParams)
            ratingWidget.setOrientation(LinearLayout.VERTICAL)
            ratingWidget.setGravity(Gravity.CENTER)

            val imageViews: ImageView = ImageView(getContext())
            // Each emoji is a fixed 80 by 80 pixel ImageView, and it starts with the unselected
            // icon.
            val imageParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(80, 80)
            imageViews.setLayoutParams(imageParams)
            imageViews.setImageResource(unselectedIcons[i])
            ratingWidget.addView(imageViews)

            // The picker row is captured so the click handler can walk all sibling cells, not just
            // the tapped one.
            val layoutColor: LinearLayout = ratingPicker
            // Inside this lambda, this refers to the enclosing WidgetHost, so the host passes
            // itself along with the tapped index.
            ratingWidget.setOnClickListener { v: View? ->
                this@WidgetHost.onEmojiClicked(
                    this, i, layoutColor, v
                )
            }

            ratingPicker.addView(ratingWidget)
        }

        // Add rating picker to the layout
        this.addView(ratingPicker)
    }

    /**
     * Records the tap, then updates every icon in the row. The caller must pass the rating picker,
     * whose children are each a LinearLayout with the emoji ImageView at index 0; any other child
     * layout fails the casts.
     */
    fun onEmojiClicked(widgetHost: WidgetHost, position: Int, ratingPicker: LinearLayout, v: View?) {
        selectedRating = position.toDouble()


        // Fills the icons up to and including the tapped one. For example, tapping index 2 shows
        // selected icons at 0, 1 and 2 and unselected icons at 3 and 4.
        for (i in 0..<ratingPicker.getChildCount()) {
            val labelWidget: LinearLayout = ratingPicker.getChildAt(i) as LinearLayout
            // Access the ImageView within the widget
            val imageView: ImageView = labelWidget.getChildAt(0) as ImageView

            // Update the image resource based on selection
            if (i <= selectedRating) {
                imageView.setImageResource(selectedIcons[i])
            } else {
                imageView.setImageResource(unselectedIcons[i])
            }
        }
        // After a 50 ms delay on the IO dispatcher, the listener gets a JSONArray holding the
        // 1-based rating as a string. Index 2 therefore arrives as ["3"], and the callback runs
        // off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(50)
                // JSONException or IOException from building the array or from the listener is
                // logged and rethrown as RuntimeException inside the coroutine.
                widgetHost.selectionListener.onSelectionChanged(JSONArray().put((position + 1).toString()))
            } catch (e: JSONException) {
                val category= SentinelCategory.ApiValidation
                val subCategory= SentinelSubCategory.TRACK
                DebugLogger.errorLog("", "",e)
                throw RuntimeException(e)
            } catch (e: IOException) {
                val category= SentinelCategory.ApiValidation
                val subCategory= SentinelSubCategory.TRACK
                DebugLogger.errorLog("", "",e)
                throw RuntimeException(e)
            }
        }

    }

}
