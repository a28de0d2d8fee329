/*
 * Builds a single-choice survey question as a vertical stack of views: a title, a description, an
 * optional framed image, a scrollable column of option buttons, and a submit button. buildLayout
 * runs once from init, creates every child in display order and attaches the click handlers.
 * Tapping an option calls onOptionSelected, which restyles every button and stores the tapped text
 * in selectedValue. onSubmitClicked later reads that value. Image loading first looks up a stored
 * copy on an IO coroutine, then returns to the main thread, where displayImage picks Glide for
 * GIFs or Picasso with a cache-bypassing retry for other images.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.localDB.LocalImageStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils

import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor arguments are kept as question and selectionListener, and buildLayout runs
 * during construction. The question model must therefore be complete before the view is created,
 * and changing it afterwards does not rebuild anything.
 */
class SurveyOptionsView(
    context: ContextThemeWrapper,
    myRadioButtonModel: SurveyQuestion,
    onSelectionChangedListener: OnSelectionChangedListener
) : LinearLayout(context) {
    val question: SurveyQuestion = myRadioButtonModel
    val selectionListener: OnSelectionChangedListener = onSelectionChangedListener
    /**
     * Holds the text of the most recently tapped option, or null until the first tap. Each tap
     * replaces it, so at most one value is ever submitted.
     */
    var selectedValue: String? = null

    init {
        // Every child view is created and added here, so the view is fully populated as soon as
        // the constructor returns.
        buildLayout()
    }


    /**
     * Only resets the stored choice. The button backgrounds and text colours are left as they
     * were.
     */
    private fun clearSelection(){
        selectedValue = null
    }


    /**
     * Forwards a selection only when one exists: the listener receives a one-element array such as
     * ["Yes"]. With nothing selected, a short toast asks the user to choose, and the listener is
     * not called.
     */
    private fun onSubmitClicked(view: View?) {
        if (selectedValue != null) {
            try {
                val selectedArray = JSONArray().put(selectedValue)
                val clearSelection = Runnable {
                    clearSelection()
                }
                // The listener is invoked synchronously on the click thread, and the stored
                // selection is kept after the call.
                selectionListener.onSelectionChanged(selectedArray)

            } catch (e: JSONException) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                // A JSONException is logged and swallowed, so the click ends quietly without
                // reaching the listener.
                DebugLogger.errorLog("", "", e)
            } catch (e: IOException) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog("", "", e)
                // An IOException is logged and then rethrown unchecked, so it propagates out of
                // the click handler.
                throw RuntimeException(e)
            }
        } else {
            Toast.makeText(context, "Select At least One Option", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Gives every option button the unselected look, then gives the tapped button the selected
     * fill and text colour, so exactly one button appears highlighted. Both drawables are rebuilt
     * on every tap from optionProps, using the same fallbacks buildLayout uses, so the reset
     * buttons match their initial look. The tapped option's text becomes the pending selection.
     */
    private fun onOptionSelected(optionButtons: List<Button>, selectedButton: Button, choice: String, view: View?) {
        val optionRoundness = question.optionProps?.roundness ?: 60
        val cornerRadius = ScaleUtils.scaleWidth(optionRoundness, context,false)
        val defaultBGColor = question.optionProps?.color?: "#FFFFFF"
        // The selected fill falls back from selColor to the question's primaryColor and then to
        // white.
        val secondaryColor = question.optionProps?.selColor?:  question.primaryColor ?: "#FFFFFF"
        val defaultTextColor = question.optionProps?.fontColor ?: question.secondaryColor ?: "#000000"
        val secondaryTextColor = question.optionProps?.selFontColor ?: "#FFFFFF"
        val fontSize = question.optionProps?.fontSize ?: 36
        val scaledFontSize = ScaleUtils.scaleHeight(fontSize, context,false)
        val lineHeight =question.optionProps?.lineHeight ?: 54
        val scaledLineHeight = ScaleUtils.scaleHeight(lineHeight,context,false)
        val defaultBorderColor = question.optionProps?.borderColor ?: question.primaryColor ?: "#FFFFFF"
        // The opacity is treated as a percentage, with 100 meaning fully opaque.
        val borderOpacity = question.optionProps?.borderOpacity ?: 100

        // Convert border color to include opacity
        val defaultBorderColorInt = ColorParser.parseColor(defaultBorderColor)
        // Converts the percentage into an alpha byte on the parsed colour. For example, 50 gives
        // (0.5 × 255) = 127.5, which is truncated to 127, and 100 gives 255.
        val borderColorWithOpacity = Color.argb(
            (borderOpacity / 100.0f * 255).toInt(),
            Color.red(defaultBorderColorInt),
            Color.green(defaultBorderColorInt),
            Color.blue(defaultBorderColorInt)
        )

        // The selected and unselected drawables share the corner radius and stroke and differ only
        // in fill colour.
        val selectedDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            // The stroke width comes from border.top alone, scaled by width, with a default of 5.
            setStroke(
                ScaleUtils.scaleWidth(question.optionProps?.border?.top ?: 5, context, false), // top border width as stroke width
                borderColorWithOpacity
            )
            setColor(ColorParser.parseColor(secondaryColor))
        }

        val unselectedDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            setStroke(
                ScaleUtils.scaleWidth(question.optionProps?.border?.top ?: 5, context, false), // top border width as stroke width
                borderColorWithOpacity
            )
            setColor(ColorParser.parseColor(defaultBGColor))
        }


        // A single unselectedDrawable instance is assigned to every button, including the tapped
        // one, before the tapped button is overridden below.
        optionButtons.forEach { button ->
            button.background = unselectedDrawable
            button.setTextColor(ColorParser.parseColor(defaultTextColor))

        }
        selectedButton.background = selectedDrawable
        selectedButton.setTextColor(ColorParser.parseColor(secondaryTextColor))
        // The value is set only after restyling, so it always matches the highlighted button.
        selectedValue = choice
    }


    /**
     * Returns a blank spacer that fills the width and is 50 raw pixels tall (not scaled). It is
     * placed between the option list and the submit button.
     */
    fun createDivider(): View{
        val view = View(context)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)
        return view
    }



    /**
     * Expands the asset path into a full URL with AssetUrlBuilder, then asks LocalImageStore for a
     * stored copy on an IO coroutine. This uses NudgeSessionData.context, not this view's context;
     * if that context is null, the lookup is skipped and fileName is null. displayImage acts only
     * when fileName is a File or a String, so for non-GIF URLs any other result leaves the image
     * empty.
     */
    fun loadImage(
        imageUrl: String,
        imageView: RoundedImageView,
        imageWidget: Image?,
        width: Int,
        height: Int
    ) {
        val htmlContent = imageUrl
        val fullImageUrl = AssetUrlBuilder.build(htmlContent)
        DebugLogger.debugLog("ImageUrl", fullImageUrl)

        var mContext: Context?
        CoroutineScope(Dispatchers.IO).launch {
            // The store lookup runs off the main thread because it may touch disk or network.
            mContext = NudgeSessionData.context
            val fileName = if (mContext != null) {
                LocalImageStore(context=mContext!!).fetch(fullImageUrl)
            } else {
                null
            }
            // Switches back to the main thread, because Glide and Picasso must start loading into
            // an ImageView from the UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                displayImage(fullImageUrl, imageView, imageWidget, width, height, fileName)
            }
        }
    }

    /**
     * If the first Picasso load fails, retries once with the original remote URL and the HTTP
     * cache skipped, without resizing. The retry has no callback of its own, so a second failure
     * is not retried. Success does nothing.
     */
    private class BorderedImageRetryCallback(
        private val url: String,
        private val imageView: RoundedImageView
    ) : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {
            Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(imageView)
        }
    }

    /**
     * Same one-shot retry as the bordered file case, used when the first load was from a String
     * location.
     */
    private class BorderedUrlRetryCallback(
        private val url: String,
        private val imageView: RoundedImageView
    ) : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {
            Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(imageView)
        }
    }

    /**
     * A one-shot retry that keeps the same target size as the first load, so the retried bitmap
     * fills the image box in the same way.
     */
    private class ResizedImageRetryCallback(
        private val url: String,
        private val width: Int,
        private val height: Int,
        private val imageView: RoundedImageView
    ) : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {
            Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(width, height)
                .into(imageView)
        }
    }

    /**
     * Same resized one-shot retry, used when the first load was from a String location.
     */
    private class ResizedUrlRetryCallback(
        private val url: String,
        private val width: Int,
        private val height: Int,
        private val imageView: RoundedImageView
    ) : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception) {
            Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(width, height)
                .into(imageView)
        }
    }

    /**
     * Picks a loader from the URL text. If it contains ".gif" in any case, Glide animates the
     * image. If it ends with ".svg", the URL is only logged. Otherwise Picasso is used: bordered
     * images load at their natural size inside the framed container, and others are resized to
     * width × height. Any exception is logged and not rethrown, so a bad image never breaks
     * layout.
     */
    private fun displayImage(
        imageUrl: String,
        imageView: RoundedImageView,
        imageWidget: Image?,
        width: Int,
        height: Int, fileName: Any?
    ) {
        try {
            // The GIF test is a substring match while the SVG test is a suffix match. For example,
            // "a.gif?v=2" takes the GIF branch, but "a.svg?v=2" falls through to Picasso.
            if (imageUrl.contains(".gif", true)) {
                DebugLogger.debugLog("ImageUrl GIF", imageUrl)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                // Glide loads from the stored copy, not the URL. dontTransform keeps the FIT_XY
                // stretch to the override size.
                Glide.with(context)
                    .asGif()
                    .load(fileName)
                    .override(width, height)
                    .dontTransform()
                    .into(imageView)
            } else if (imageUrl.endsWith(".svg", true)) {
                DebugLogger.debugLog("ImageUrl subtask SVG", imageUrl)
            } else {

                if (imageWidget?.hasBorder == true) {
                    // A local File is turned into a file Uri for Picasso. If that load fails, the
                    // retry callback fetches the remote imageUrl instead.
                    if(fileName is File){
                        val builder: RequestCreator = Picasso.get()
                            .load(Uri.fromFile(fileName))  // Use Uri for local file
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                        builder.into(imageView,BorderedImageRetryCallback(imageUrl,imageView))
                    } else if (fileName is String) {
                        // A String result is handed to Picasso unchanged as the load location.
                        val builder: RequestCreator = Picasso.get()
                            .load(fileName)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                        builder.into(imageView,BorderedUrlRetryCallback(imageUrl,imageView))
                    }
                } else {
                    DebugLogger.debugLog("ImageUrl subtask", imageUrl)

                    if(fileName is File){
                        val builder: RequestCreator = Picasso.get()
                            .load(Uri.fromFile(fileName))  // Use Uri for local file
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .resize(width, height)
                        builder.into(imageView,ResizedImageRetryCallback(imageUrl, width, height, imageView))
                    } else if (fileName is String) {
                        val builder: RequestCreator = Picasso.get()
                            .load(fileName)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .resize(width, height)
                        builder.into(imageView,ResizedUrlRetryCallback(imageUrl, width, height, imageView))
                    }
                }
            }

        } catch (e: Exception) {
            // The exception text is logged together with the throwable.
            val txt = "${e}"
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog("Error", txt, e)
        }
    }

    /**
     * Adds children top to bottom in this order: title, description, image (margin container
     * wrapping a padding container wrapping the image), the scrolling option list, a divider, and
     * the submit button. The order of the addView calls is the on-screen order. Design sizes go
     * through ScaleUtils, with horizontal values scaled by width and vertical values by height.
     */
    fun buildLayout() {
        // The root wraps its width, fills its parent's height, and centres its children in both
        // directions.
        val containerParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        containerParams.gravity = Gravity.CENTER
        layoutParams = containerParams
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // Title
        val questionTextView = TextView(context)
        questionTextView.text = question.question.text
        questionTextView.setTextColor(ColorParser.parseColor(question.question.fontColor))
        // The title size is given in pixels, scaled from the design height, with a default of 12.
        questionTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.question.fontSize ?: 12, context, false).toFloat()
        )

        // A custom typeface is applied only when both family and variant are set; it is looked up
        // by name as family_variant, for example "Roboto" with "Bold" gives "Roboto_Bold". It is
        // also applied only when FontRepository.current() is non-null; otherwise the default font
        // stays.
        if (question.question.ff != null && question.question.fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val typefaceName = question.question.ff + "_" + question.question.fv
            val repository = FontRepository.current()
            val tf = repository?.let { FontRepository.loadTypeface(name = typefaceName, ctx = context) }

            if (tf != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                questionTextView.setTypeface(tf)
                invalidate()
            }
        }

        // Only "center" and "right" change the alignment; null or any other value gives left
        // alignment.
        questionTextView.gravity = when (question.question.alignment) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.RIGHT
            else -> Gravity.LEFT
        }
        // Horizontal padding is scaled by width and vertical padding by height. Missing sides
        // default to 0.
        questionTextView.setPadding(
            ScaleUtils.scaleWidth(question.question.padding?.left ?: 0,context,false),
            ScaleUtils.scaleHeight(question.question.padding?.top ?: 0,context,false),
            ScaleUtils.scaleWidth(question.question.padding?.right ?: 0,context,false),
            ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0,context,false)
        )
        val queLayoutParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val marginQues = question.question.margin
        DebugLogger.debugLog("marginQues", "$marginQues")
        // Margins use the same width/height scaling and zero defaults as the padding.
        queLayoutParam.setMargins(
            ScaleUtils.scaleWidth(marginQues?.left ?: 0,context,false),
            ScaleUtils.scaleHeight(marginQues?.top ?: 0,context,false),
            ScaleUtils.scaleWidth(marginQues?.right ?: 0,context,false),
            ScaleUtils.scaleHeight(marginQues?.bottom ?: 0,context,false))

        questionTextView.layoutParams = queLayoutParam
        addView(questionTextView)

        // Description
        val descriptionTextView = TextView(context)
        // The description is styled with the same rules as the title: scaled pixel size with a
        // default of 12, optional family_variant typeface, alignment mapping, and scaled padding
        // and margins.
        descriptionTextView.text = question.description.text
        descriptionTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.description.fontSize ?: 12, context, false).toFloat()
        )
        descriptionTextView.setTextColor(ColorParser.parseColor(question.description.fontColor))

        if (question.description.ff != null && question.description.fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val typefaceName = question.description.ff + "_" + question.description.fv
            val repository = FontRepository.current()
            val tf = repository?.let { FontRepository.loadTypeface(name = typefaceName, ctx = context) }

            if (tf != null) {
                DebugLogger.debugLog("FontText", "Calling Save7")
                descriptionTextView.setTypeface(tf)
                invalidate()
            }
        }

        descriptionTextView.gravity = when (question.description.alignment) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.RIGHT
            else -> Gravity.LEFT
        }
        descriptionTextView.setPadding(
            ScaleUtils.scaleWidth(question.description.padding?.left ?: 0,context,false),
            ScaleUtils.scaleHeight(question.description.padding?.top ?: 0,context,false),
            ScaleUtils.scaleWidth(question.description.padding?.right ?: 0,context,false),
            ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0,context,false)
        )
        val desLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val marginDes = question.description.margin

        desLayoutParams.setMargins(
            ScaleUtils.scaleWidth(marginDes?.left ?: 0,context,false),
            ScaleUtils.scaleHeight(marginDes?.top ?: 0,context,false),
            ScaleUtils.scaleWidth(marginDes?.right ?: 0,context,false),
            ScaleUtils.scaleHeight(marginDes?.bottom ?: 0,context,false))

        descriptionTextView.layoutParams = desLayoutParams
        addView(descriptionTextView)


        // Image
        val imageView = RoundedImageView(context)
        DebugLogger.debugLog("Image Roundness", "${question.image?.roundness}")
        // A missing roundness falls back to 60 before scaling into the image's corner radius.
        val imageRoundness = question.image?.roundness?: 60
        imageView.setCornerRadius(ScaleUtils.scaleWidth(imageRoundness,context,false).toFloat())
        val imageWidth = ScaleUtils.scaleWidth(question.image?.width?: 0,context,false)
        // With no asset, the height is forced to 0, so the image area collapses even if a width is
        // configured.
        val imageHeight = if(question.image?.asset==null) 0 else ScaleUtils.scaleHeight(question.image?.height?: 0,context,false)

        val padding = question.image?.padding
        val margin = question.image?.margin

        // Inner parameters for the image view
        val adjustedWidth = imageWidth -
                ScaleUtils.scaleWidth(padding?.left?: 0,context,false) -
                ScaleUtils.scaleWidth(padding?.right?: 0,context,false) -
                (question.image?.border?.top?: 0)  // border width

        // Like the width above, the inner image size is the outer box minus the scaled padding and
        // the unscaled border.top, subtracted once. For example, a 300 px box with 10 px padding
        // on each side and border 4 gives 300 − 10 − 10 − 4 = 276 px.
        val adjustedHeight = imageHeight -
                ScaleUtils.scaleHeight(padding?.top?: 0,context,false) -
                ScaleUtils.scaleHeight(padding?.bottom?: 0,context,false) -
                (question.image?.border?.top?: 0)  // border width

        val imageLayoutParams = LinearLayout.LayoutParams(adjustedWidth, adjustedHeight)

        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        DebugLogger.debugLog("Image Dimension", "$imageWidth, $imageHeight")

        // Unknown or missing alignment values map to 0, meaning no horizontal gravity flag.
        val horizontalGravity = when (question.image?.horiAlignment) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            "center" -> Gravity.CENTER_HORIZONTAL
            else -> 0
        }

        val verticalGravity = when (question.image?.verAlignment) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            else -> 0
        }

        // Combine horizontal and vertical gravity
        val combinedGravity = horizontalGravity or verticalGravity

        // Bitwise OR merges the two flags; for example, center plus top gives CENTER_HORIZONTAL |
        // TOP. When both are 0, default placement applies.
        imageLayoutParams.gravity = combinedGravity
        imageView.layoutParams = imageLayoutParams

        // This container takes the full outer box size and carries the padding. The border and
        // rounded clip are attached to it below, so the smaller image sits inside the padding.
        val paddingContainer = LinearLayout(context)

        val paddingContainerParams = LinearLayout.LayoutParams(imageWidth, imageHeight)
        paddingContainer.gravity = combinedGravity
        paddingContainerParams.gravity = combinedGravity
        paddingContainer.setPadding(
            ScaleUtils.scaleWidth(padding?.left?: 0,context,false),
            ScaleUtils.scaleHeight(padding?.top?: 0,context,false),
            ScaleUtils.scaleWidth(padding?.right?: 0,context,false),
            ScaleUtils.scaleHeight(padding?.bottom?: 0,context,false)
        )
        paddingContainer.layoutParams = paddingContainerParams

        // This container spans the full width and carries the image margins, and its gravity
        // positions the padded box within the row.
        val marginContainer = LinearLayout(context)

        val marginContainerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        marginContainer.gravity = combinedGravity
        marginContainerParams.gravity = combinedGravity
        marginContainerParams.setMargins(
            ScaleUtils.scaleWidth(margin?.left?: 0,context,false),
            ScaleUtils.scaleHeight(margin?.top?: 0,context,false),
            ScaleUtils.scaleWidth(margin?.right?: 0,context,false),
            ScaleUtils.scaleHeight(margin?.bottom?: 0,context,false)
        )
        marginContainer.layoutParams = marginContainerParams

        // The nesting order is what places the padding inside the margin and the image inside the
        // padding.
        paddingContainer.addView(imageView)
        marginContainer.addView(paddingContainer)
        addView(marginContainer)

        DebugLogger.debugLog("Border", "${question.image?.border}")

        // The border widths and radius passed here come straight from the model without
        // ScaleUtils, unlike the image's own corner radius, which is scaled.
        if (question.image?.hasBorder == true) {
            val borderDrawable = BorderDrawable(
                (question.image?.border?.top ?: 0).toFloat(),
                (question.image?.border?.top ?: 0).toFloat(),  // use top value for all directions
                (question.image?.border?.top ?: 0).toFloat(),
                (question.image?.border?.top ?: 0).toFloat(),
                ColorParser.parseColor(question.image?.borderColor ?: "#FFFFFF"),
                question.image?.roundness?.toFloat() ?: 0f,
                question.image?.borderOpacity?:0,
                0,
                0
            )

            val radius = question.image?.roundness?.toFloat() ?: 0f

            // The rounded clip is applied to the bordered image box only, matching the border's
            // corner radius.
            paddingContainer.outlineProvider = RoundedOutlineProvider(radius)
            // clipToOutline makes the container's children, including the image, draw only inside
            // the rounded outline.
            paddingContainer.clipToOutline = true

            paddingContainer.background = borderDrawable
        }

        val imageUrl = question.image?.asset ?: ""
        // The outer box size, not the adjusted inner size, is passed, so non-bordered Picasso
        // loads are resized to the outer box.
        loadImage(imageUrl, imageView, question.image, imageWidth, imageHeight)



        // Option Properties
        val optionRoundness = question.optionProps?.roundness ?: 60
        val cornerRadius = ScaleUtils.scaleWidth(optionRoundness,context,false)

        // These fallbacks match the ones in onOptionSelected, so an untapped button looks the same
        // as one reset there.
        val defaultBGColor = question.optionProps?.color?: "#FFFFFF"
        val secondaryBGColor = question.optionProps?.selColor?:  question.primaryColor ?: "#FFFFFF"
        val defaultTextColor = question.optionProps?.fontColor ?: question.secondaryColor ?: "#000000"
        val secondaryTextColor = question.optionProps?.selFontColor ?: "#FFFFFF"

        val fontSize = question.optionProps?.fontSize ?: 36
        val scaledFontSize = ScaleUtils.scaleHeight(fontSize,context,false)
        val lineHeight = question.optionProps?.lineHeight ?: 54
        val scaledLineHeight = ScaleUtils.scaleHeight(lineHeight,context,false)

        val borderColor = question.optionProps?.borderColor ?: question.primaryColor ?: "#FFFFFF"
        val borderOpacity = question.optionProps?.borderOpacity ?: 100

        // Every click listener captures this list. It is filled as the buttons are created, so by
        // the time any tap happens it holds all the buttons.
        val optionButtons = mutableListOf<Button>()

        // The options are wrapped in a ScrollView so a long list can scroll within the layout.
        val scrollView = ScrollView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // Button Container inside ScrollView
        val buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // Iterate over options and add buttons to the buttonContainer
        question.options.forEach { choice ->
            val button = Button(context)
            button.text = choice

            if(question.optionProps?.ff != null && question.optionProps?.fv != null){
                DebugLogger.debugLog("FontText","Calling Save8")
                // Builds the same family_variant typeface name as the title and description do.
                val typefaceName: String = (question.optionProps?.ff).toString()+'_'+ question.optionProps?.fv
                val repository = FontRepository.current()

                val tf = repository?.let { FontRepository.loadTypeface(name = typefaceName, ctx = context) }

                if (tf != null) {
                    DebugLogger.debugLog("FontText","Calling Save7")
                    button.setTypeface(tf) // from FontRepository
                    invalidate() // force redraw
                }
            }

            button.setTextColor(ColorParser.parseColor( question.optionProps?.fontColor))
            DebugLogger.debugLog("FontSize","${question.optionProps?.fontSize}")
            DebugLogger.debugLog("FontSizeLineHeight","${question.optionProps?.lineHeight}")
            // The option text size is applied in raw pixels straight from fontSize, without
            // scaling, with a default of 36.
            button.setTextSize( TypedValue.COMPLEX_UNIT_PX, question.optionProps?.fontSize?.toFloat() ?: 36f)
            button.setTextAlignment(TEXT_ALIGNMENT_CENTER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setLineHeight exists only from API 28. There the line height falls back to
                // fontSize and then 36; older devices keep the default spacing.
                button.setLineHeight(question.optionProps?.lineHeight ?: question.optionProps?.fontSize ?: 36)
            }

            // Keeps the option text in its configured case instead of the default button capitals.
            button.isAllCaps = false
            // This later call sets the visible initial text colour, with fontColor falling back to
            // secondaryColor and then black.
            button.setTextColor(ColorParser.parseColor(defaultTextColor))
            // Convert border color to include opacity
            val borderColorInt = ColorParser.parseColor(borderColor)
            // Uses the same alpha arithmetic as onOptionSelected: for example, an opacity of 100
            // gives alpha 255.
            val borderColorWithOpacity = Color.argb(
                (borderOpacity / 100.0f * 255).toInt(),
                Color.red(borderColorInt),
                Color.green(borderColorInt),
                Color.blue(borderColorInt)
            )

            // Creating GradientDrawable with specified attributes
            val optionDrawable = GradientDrawable().apply {
                this.cornerRadius = cornerRadius.toFloat()
                setStroke(
                    ScaleUtils.scaleWidth(question.optionProps?.border?.top ?: 5, context, false), // top border width as stroke width
                    borderColorWithOpacity
                )
                setColor(ColorParser.parseColor(defaultBGColor))
            }


        // Set the GradientDrawable as the button's background
            button.background = optionDrawable

            // Padding and margins here are raw pixels, not scaled.
            button.setPadding(16, 8, 16, 8)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(100, 20, 100, 20)  // Set margins
            }

            button.layoutParams = layoutParams


            // Each listener captures its own button and choice text, so a tap highlights that
            // button and stores that text.
            button.setOnClickListener { view ->
                onOptionSelected(optionButtons, button, choice, view)
            }
            // The button is added to the list only after its listener is set; onOptionSelected
            // iterates this list on every tap.
            optionButtons.add(button)

            buttonContainer.addView(button)
        }

        // Add the buttonContainer (which holds all buttons) to the scrollView
        scrollView.addView(buttonContainer)

        addView(scrollView)

        // The submit background uses a fixed 60-pixel corner radius, unscaled, filled with the
        // question's primaryColor.
        val shapeDrawable = GradientDrawable()
        shapeDrawable.shape = GradientDrawable.RECTANGLE
        shapeDrawable.cornerRadius = (60).toFloat()
        shapeDrawable.setColor(ColorParser.parseColor(question.primaryColor))

        val density = context.resources.displayMetrics.density


        val submitLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(100, 20, 100, 20)  // Set margins
        }
        val submitButton = Button(context)
        submitButton.layoutParams = submitLayoutParams
        submitButton.background = shapeDrawable
        submitButton.text = "Submit"
        // The one-argument setTextSize interprets 13 as scaled pixels (sp), unlike the pixel sizes
        // used above.
        submitButton.setTextSize(13.0f)
        submitButton.setTextColor(ColorParser.parseColor("#ffffff"))
        // The 50-pixel divider is added first, so it sits as a gap between the option list and the
        // submit button.
        addView(createDivider())
        addView(submitButton)


        // Submitting does not clear the selection, so a second tap forwards the same value again.
        submitButton.setOnClickListener { view ->
            onSubmitClicked(view)
        }

    }


}
