/*
 * Builds a vertical survey card for one SurveyQuestion: a styled title and description, an
 * optional image, a scrollable column of option buttons and a Submit button. buildLayout runs from
 * the constructor and reads every style value from the question model, scaling most sizes through
 * ScaleUtils. Tapping an option button calls toggleOption, which flips that option's entry in the
 * shared selectedOptions list and repaints the button. loadImage looks the image up off the main
 * thread, then hands it to Glide or Picasso on the main thread. Submit sends the current selection
 * to the listener as a JSONArray, or shows a toast when nothing is chosen.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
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

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

/**
 * Multi-select question view. The listener may be null; Submit still checks the selection but
 * reports it to no one.
 */
class SurveyQuestionView(
    context: ContextThemeWrapper,
    private val surveyQuestion: SurveyQuestion,
    private val listener: OnSelectionChangedListener?
) : LinearLayout(context) {

    /**
     * Holds the text of each selected option in the order it was tapped, which is also the order
     * of the JSONArray sent on Submit. Entries are matched by text, so two options with the same
     * label share one entry: tapping one adds it and tapping the other removes it. It sits above
     * the init block because Kotlin runs property initializers and init blocks in source order.
     */
    private val selectedOptions = mutableListOf<String>()

    init {
        // The whole view tree is built once here; nothing rebuilds it if the question changes
        // later.
        buildLayout()
    }

    /**
     * Called from each option button's click handler. It recomputes the same drawables that
     * buildLayout uses, so a style change made there must also be made here, or tapped buttons
     * will look different from untapped ones.
     */
    fun toggleOption(option: String, button: Button) {
        val optProps = surveyQuestion.optionProps

        val roundness = optProps?.roundness ?: 60
        // Roundness defaults to 60 model units and is scaled by width to get the corner radius in
        // pixels.
        val borderRadius = ScaleUtils.scaleWidth(roundness, context, false)

        val backgroundColor = optProps?.color ?: "#FFFFFF"
        // The selected fill falls back to the question's primaryColor and then to white, while the
        // unselected fill never uses primaryColor.
        val selectedBg = optProps?.selColor ?: surveyQuestion.primaryColor ?: "#FFFFFF"

        val fontColor = optProps?.fontColor ?: surveyQuestion.secondaryColor ?: "#000000"
        val selectedFontColor = optProps?.selFontColor ?: "#FFFFFF"

        val fontSize = optProps?.fontSize ?: 36
        val scaledFontSize = ScaleUtils.scaleHeight(fontSize, context, false)

        val lineHeight = (optProps?.lineHeight ?: 54)
        val scaledLineHeight = ScaleUtils.scaleHeight(lineHeight, context, false)

        // The border color falls back to primaryColor and then to white. Only the red, green and
        // blue channels of the parsed color are kept; the alpha is replaced below.
        val borderColorHex = optProps?.borderColor ?: surveyQuestion.primaryColor ?: "#FFFFFF"
        val borderOpacity = optProps?.borderOpacity ?: 100
        val rawBorderColor = ColorParser.parseColor(borderColorHex)
        // Opacity is a percentage mapped to the alpha byte. For example, borderOpacity 50 gives
        // (255 * 0.5).toInt() = 127, about half transparent, and 100 gives 255.
        val borderColor = Color.argb(
            (255 * (borderOpacity / 100f)).toInt(),
            Color.red(rawBorderColor),
            Color.green(rawBorderColor),
            Color.blue(rawBorderColor)
        )

        val selectedDrawable = GradientDrawable().apply {
            cornerRadius = borderRadius.toFloat()
            // Only border.top sets the stroke width, for all four sides, defaulting to 5 before
            // scaling.
            setStroke(ScaleUtils.scaleWidth(optProps?.border?.top ?: 5, context, false), borderColor)
            setColor(ColorParser.parseColor(selectedBg))
        }
        val unselectedDrawable = GradientDrawable().apply {
            cornerRadius = borderRadius.toFloat()
            setStroke(ScaleUtils.scaleWidth(optProps?.border?.top ?: 5, context, false), borderColor)
            setColor(ColorParser.parseColor(backgroundColor))
        }

        // The list decides the new state, not the button's current look: a listed option is
        // removed and painted unselected, otherwise it is added and painted selected.
        val isSelected = selectedOptions.contains(option)
        if (isSelected) {
            selectedOptions.remove(option)
            button.background = unselectedDrawable
            button.setTextColor(ColorParser.parseColor(fontColor))
        } else {
            selectedOptions.add(option)
            button.background = selectedDrawable
            button.setTextColor(ColorParser.parseColor(selectedFontColor))
        }

        DebugLogger.debugLog("Selected Option", selectedOptions.toString())
    }

    /**
     * A fixed 50-pixel gap, not passed through ScaleUtils, placed between the option list and
     * Submit.
     */
    fun createSpacer(): View {
        return View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                50
            )
        }
    }

    /**
     * imageWidth and imageHeight are the scaled container sizes from buildLayout; they serve as
     * the Glide override size and the Picasso resize target.
     */
    fun loadImage(
        imageUrl: String,
        imageView: RoundedImageView,
        imageModel: Image?,
        imageWidth: Int,
        imageHeight: Int

    ) {

        // The asset path is expanded to a full URL, which is used both for the local lookup and as
        // the remote fallback.
        val fullImageUrl = AssetUrlBuilder.build(imageUrl)
        DebugLogger.debugLog("ImageUrl", fullImageUrl)
        // The local store lookup runs on the IO dispatcher. All view work is then posted to the
        // Main dispatcher, because Android views may only be touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {

            // When NudgeSessionData.context is null, no store is created and imageFile stays null.
            val imageStore = NudgeSessionData.context?.let { LocalImageStore(it) }
            val imageFile = imageStore?.findLocalImage(fullImageUrl)

            CoroutineScope(Dispatchers.Main).launch {

                try {
                    // GIF detection matches ".gif" anywhere in the URL, while the SVG check below
                    // matches only the end, so a URL with ".gif" in a path segment or query takes
                    // the Glide path.
                    if (fullImageUrl.contains(
                            ".gif",
                            ignoreCase = true
                        )
                    ) {
                        DebugLogger.debugLog("ImageUrl GIF", fullImageUrl)
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        // Glide loads the local lookup result, not the remote URL, and
                        // dontTransform keeps the frames unaltered at the override size.
                        Glide.with(context)
                            .asGif()
                            .load(imageFile)
                            .override(
                                imageWidth,
                                imageHeight
                            )
                            .dontTransform()
                            .into(imageView)
                    } else if (fullImageUrl.endsWith(
                            ".svg",
                            ignoreCase = true
                        )
                    ) {
                        // URLs ending in .svg only get this log line; no image is set on the view.
                        DebugLogger.debugLog(
                            "ImageUrl subtask SVG",
                            fullImageUrl
                        )
                    } else {

                        // With a border, Picasso loads at natural size and the view's scale type
                        // does the fitting. Without a border, every request below is resized to
                        // the container size.
                        if (imageModel?.hasBorder == true) {

                            // The lookup result can be a File, loaded through a file Uri, or a
                            // String passed to Picasso directly. Any other value, including null,
                            // matches neither branch, so nothing is requested.
                            when (imageFile) {
                                is File -> {
                                    // NO_CACHE makes Picasso skip its HTTP disk cache lookup for
                                    // this request.
                                    Picasso.get().load(Uri.fromFile(imageFile))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(imageView, object : Callback {
                                            override fun onSuccess() {
                                                // Image loaded successfully
                                            }

                                            // On failure the full remote URL is fetched instead,
                                            // with no callback, so a second failure leaves the
                                            // view blank.
                                            override fun onError(e: Exception) {
                                                // Picasso failed to load local file, fallback to normal view loading
                                                Picasso.get().load(fullImageUrl)
                                                    .networkPolicy(NetworkPolicy.NO_CACHE)

                                                    .into(imageView)
                                            }
                                        })
                                }

                                is String -> {
                                    Picasso.get().load(imageFile)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(imageView, object : Callback {
                                            override fun onSuccess() {
                                                // Image loaded successfully
                                            }

                                            override fun onError(e: Exception) {
                                                // Picasso failed to load local file, fallback to normal view loading
                                                Picasso.get().load(fullImageUrl)
                                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                                    .into(imageView)
                                            }
                                        })
                                }

                            }

                        } else {
                            DebugLogger.debugLog("ImageUrl subtask", fullImageUrl)

                            // Same File and String split as the bordered path, but each request,
                            // including the remote fallback, is resized to imageWidth by
                            // imageHeight.
                            when (imageFile) {
                                is File -> {
                                    Picasso.get().load(Uri.fromFile(imageFile))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(imageWidth, imageHeight)
                                        .into(imageView, object : Callback {
                                            override fun onSuccess() {
                                                // Image loaded successfully
                                            }

                                            override fun onError(e: Exception) {
                                                // Picasso failed to load local file, fallback to normal view loading
                                                Picasso.get().load(fullImageUrl)
                                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                                    .resize(imageWidth, imageHeight)
                                                    .into(imageView)
                                            }
                                        })
                                }

                                is String -> {
                                    Picasso.get().load(imageFile)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(imageWidth, imageHeight)
                                        .into(imageView, object : Callback {
                                            override fun onSuccess() {
                                                // Image loaded successfully
                                            }

                                            override fun onError(e: Exception) {
                                                // Picasso failed to load local file, fallback to normal view loading
                                                Picasso.get().load(fullImageUrl)
                                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                                    .resize(imageWidth, imageHeight)
                                                    .into(imageView)
                                            }
                                        })
                                }
                            }
                        }
                    }

                } catch (e: Exception) {

                    // Exceptions thrown while starting a request on the main thread are logged
                    // here. Failures during Picasso's own loading arrive through onError instead.
                    DebugLogger.errorLog(
                        "Error",
                        e.toString(),
                        e
                    )
                }

            }
        }
    }

    /**
     * Children are added in a fixed order: title, description, image wrapper, scrolling option
     * list, spacer, Submit. Model padding and margins are scaled, horizontal values by width and
     * vertical values by height; the option buttons and Submit use the fixed pixel values noted
     * below.
     */
    fun buildLayout() {

        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = (Gravity.CENTER)
        }
        orientation = VERTICAL
        gravity = Gravity.CENTER

        val question = surveyQuestion.question // Access Question object directly

        val titleView = TextView(context).apply {
            text = question.text.toString() // Ensure it's a proper String
            val scaledSize = ScaleUtils.scaleHeight(question.fontSize ?: 12, context, false)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize.toFloat())

            // The bold style is applied first; a custom typeface found below replaces it.
            setTypeface(
                null,
                Typeface.BOLD
            )
            setTextColor(ColorParser.parseColor(question.fontColor))

            val fontFile = question.ff
            val fontVariation = question.fv

            if (fontFile != null && fontVariation != null) {
                DebugLogger.debugLog("FontText", "Calling Save8")

                // The font key joins family and variation with an underscore. For example, ff
                // "Sans" and fv "Medium" give "Sans_Medium".
                val key = "${fontFile}_${fontVariation}"
                // The repository instance is only checked for null; the typeface itself comes from
                // the static loadTypeface. When either is null, the bold default stays.
                val typeface = FontRepository.getInstance()?.let {
                    FontRepository.loadTypeface(
                        key,
                        context
                    )
                }
                if (typeface != null) {
                    DebugLogger.debugLog("FontText", "Calling Save7")
                    setTypeface(typeface)
                    this@SurveyQuestionView.invalidate() // refresh the view
                }

            }

            // Only "center" and "right" are recognised. Any other value, including null, aligns
            // the text left.
            gravity = when (question.alignment) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setPadding(
                ScaleUtils.scaleWidth(question.padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(question.padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(question.padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(question.padding?.bottom ?: 0, context, false)
            )

            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    ScaleUtils.scaleWidth(question.margin?.left ?: 0, context, false),
                    ScaleUtils.scaleHeight(question.margin?.top ?: 0, context, false),
                    ScaleUtils.scaleWidth(question.margin?.right ?: 0, context, false),
                    ScaleUtils.scaleHeight(question.margin?.bottom ?: 0, context, false)
                )
            }
        }
        addView(titleView)

        // Description
        val description = surveyQuestion.description
        // Built like the title but without the bold default, so a description with no custom font
        // keeps the normal style.
        val descriptionView = TextView(context).apply {
            text = description.text
            setTextColor(ColorParser.parseColor(description.fontColor))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScaleUtils.scaleHeight(description.fontSize ?: 12, context, false).toFloat()
            )

            val fontFile = description.ff
            val fontVariation = description.fv

            if (fontFile != null && fontVariation != null) {
                DebugLogger.debugLog("FontText", "Calling Save8")

                val key = "${fontFile}_${fontVariation}"
                val typeface = FontRepository.getInstance()?.let {
                    FontRepository.loadTypeface(
                        key,
                        context
                    )
                }
                if (typeface != null) {
                    DebugLogger.debugLog("FontText", "Calling Save7")
                    setTypeface(typeface)
                    this@SurveyQuestionView.invalidate() // refresh the view
                }

            }

            gravity = when (description.alignment) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setPadding(
                ScaleUtils.scaleWidth(description.padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(description.padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(description.padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(description.padding?.bottom ?: 0, context, false)
            )

            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    ScaleUtils.scaleWidth(description.margin?.left ?: 0, context, false),
                    ScaleUtils.scaleHeight(description.margin?.top ?: 0, context, false),
                    ScaleUtils.scaleWidth(description.margin?.right ?: 0, context, false),
                    ScaleUtils.scaleHeight(description.margin?.bottom ?: 0, context, false)
                )
            }
        }
        addView(descriptionView)

        // Image
        val image = surveyQuestion.image
        val imageView = RoundedImageView(context)
        DebugLogger.debugLog("Image Roundness", image?.roundness.toString())
        // Image corners default to 60 model units before scaling when roundness is missing.
        imageView.setCornerRadius((ScaleUtils.scaleWidth(image?.roundness ?: 60, context, false)).toFloat())

        val imgWidth = ScaleUtils.scaleWidth(image?.width ?: 0, context, false)
        var imgHeight = ScaleUtils.scaleHeight(image?.height ?: 0, context, false)
        // Without an asset the image area collapses
        if (image?.asset == null) {
            imgHeight = 0
        }

        // The image view fills the container minus its padding and the border width
        val imageViewParams = LinearLayout.LayoutParams(
            imgWidth -
                    ScaleUtils.scaleWidth(image?.padding?.left ?: 0, context, false) -
                    ScaleUtils.scaleWidth(image?.padding?.right ?: 0, context, false) -
                    (image?.border?.top ?: 0),
            imgHeight -
                    ScaleUtils.scaleHeight(image?.padding?.top ?: 0, context, false) -
                    ScaleUtils.scaleHeight(image?.padding?.bottom ?: 0, context, false) -
                    (image?.border?.top ?: 0)
        )

        // The view box subtracts scaled padding and the unscaled border.top from the container
        // size. For example, a scaled width of 300 with padding 10 on each side and border.top 4
        // gives 300 - 10 - 10 - 4 = 276. CENTER_CROP then fills that box and crops any overflow.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP


        DebugLogger.debugLog(
            "Image Dimension",
            imgWidth.toString() + ", " + imgHeight
        )

        // Horizontal and vertical choices are bit flags combined with or. An unknown value adds
        // NO_GRAVITY, which is zero, so the other axis still applies. For example, "center" with
        // "bottom" gives CENTER_HORIZONTAL or BOTTOM.
        val horiAlign = when (image?.horiAlignment) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.NO_GRAVITY
        }

        val verAlign = when (image?.verAlignment) {
            "top" -> Gravity.TOP
            "center" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.NO_GRAVITY
        }

        // Combine both
        val gravity = horiAlign or verAlign


        // The same combined gravity places the image inside its container, the container's content
        // and the outer wrapper's content.
        imageViewParams.gravity = gravity
        imageView.layoutParams = imageViewParams
        // Container layout
        val imageContainer = LinearLayout(context).apply {
            // The container takes the full scaled image size; its padding leaves room for the
            // smaller image view inside.
            val containerParams = LinearLayout.LayoutParams(
                imgWidth,
                imgHeight
            )

            setGravity(gravity)
            containerParams.gravity = gravity

            setPadding(
                ScaleUtils.scaleWidth(image?.padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(image?.padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(image?.padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(image?.padding?.bottom ?: 0, context, false)
            )

            containerParams.setMargins(
                ScaleUtils.scaleWidth(image?.margin?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(image?.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(image?.margin?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(image?.margin?.bottom ?: 0, context, false)
            )
            layoutParams =
                containerParams  // Set the layout params explicitly if modifying later

            addView(imageView)
        }
        // Main wrapper
        val outerContainer = LinearLayout(context).apply {
            val params = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            // setGravity positions the fixed-size image container inside this wrapper.
            setGravity(gravity)
            params.gravity = gravity

            addView(imageContainer)
        }
        addView(outerContainer)


        // Border drawable
        if (image?.hasBorder == true) {

            // Each side takes its own width, not scaled. Image border opacity defaults to 0, while
            // the option border opacity defaults to 100.
            val borderDrawable = BorderDrawable(
                image.border?.top?.toFloat() ?: 0f,
                image.border?.right?.toFloat() ?: 0f,
                image.border?.bottom?.toFloat() ?: 0f,
                image.border?.left?.toFloat() ?: 0f,
                ColorParser.parseColor(image.borderColor ?: "#FFFFFF"),
                image.roundness?.toFloat() ?: 0f,
                image.borderOpacity ?: 0
            )


            // Inside buildLayout, these calls act on the whole SurveyQuestionView. With a bordered
            // image, the entire card, not just the image, is clipped to a rounded outline whose
            // radius is the unscaled image.roundness.
            outlineProvider = RoundedOutlineProvider(
                image.roundness?.toFloat() ?: 0f
            )
            clipToOutline = true


            // The border is drawn as the container's background, so it shows in the padding area
            // around the image view.
            imageContainer.background = borderDrawable
        }

        // A missing asset is passed on as an empty string, and loadImage still runs.
        val imageUrl = image?.asset ?: ""
        loadImage(imageUrl, imageView, image, imgWidth, imgHeight)


        DebugLogger.debugLog("optionsProps", surveyQuestion.optionProps.toString())
        val optProps = surveyQuestion.optionProps

        // These values repeat those in toggleOption, so newly built buttons match the unselected
        // look that toggleOption paints.
        val roundness = optProps?.roundness ?: 60
        val borderRadius = ScaleUtils.scaleWidth(roundness, context, false)

        val backgroundColor = optProps?.color ?: "#FFFFFF"
        val selectedBg = optProps?.selColor ?: surveyQuestion.primaryColor ?: "#FFFFFF"

        val fontColor = optProps?.fontColor ?: surveyQuestion.secondaryColor ?: "#000000"
        val selectedFontColor = optProps?.selFontColor ?: "#FFFFFF"

        val fontSize = optProps?.fontSize ?: 36
        val scaledFontSize = ScaleUtils.scaleHeight(fontSize, context, false)

        val lineHeight = (optProps?.lineHeight ?: 54)
        val scaledLineHeight = ScaleUtils.scaleHeight(lineHeight, context, false)

        val borderColorHex = optProps?.borderColor ?: surveyQuestion.primaryColor ?: "#FFFFFF"
        val borderOpacity = optProps?.borderOpacity ?: 100

        // === ScrollView and buttonContainer ===
        val scrollView = ScrollView(context).apply {
            // Weight 1 lets the option list take the vertical space left after the other children.
            // When the options overflow, they scroll while the spacer and Submit stay in view.
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val buttonContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }

        surveyQuestion.options.forEach { option ->
            val button = Button(context).apply {
                text = option

                // A custom option font is loaded only when both ff and fv are set.
                optProps?.ff?.let {
                    if (optProps.fv != null) {
                        DebugLogger.debugLog("FontText", "Calling Save8")

                        val key = "${optProps.ff}_${optProps.fv}"
                        val typeface = FontRepository.getInstance()?.let {
                            FontRepository.loadTypeface(
                                key,
                                context
                            )
                        }
                        if (typeface != null) {
                            DebugLogger.debugLog("FontText", "Calling Save7")
                            setTypeface(typeface)
                            this@SurveyQuestionView.invalidate() // refresh the view
                        }

                    }
                }
                setTextColor(ColorParser.parseColor(optProps?.fontColor))
                // Option text size is applied in raw pixels from the model, unscaled, defaulting
                // to 36.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    optProps?.fontSize?.toFloat() ?: 36f
                )
                textAlignment = TEXT_ALIGNMENT_CENTER

                // setLineHeight exists only from API 28, so older devices keep the default
                // spacing. The value falls back from lineHeight to fontSize to 36, unscaled.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    setLineHeight(
                        optProps?.lineHeight ?: optProps?.fontSize ?: 36 // in pixels
                    )

                }

                // Buttons default to all caps; this keeps option labels as written.
                isAllCaps = false
                setTextColor(ColorParser.parseColor(fontColor))
                val rawBorderColor = ColorParser.parseColor(borderColorHex)
                val borderColor = Color.argb(
                    (255 * (borderOpacity / 100f)).toInt(),
                    Color.red(rawBorderColor),
                    Color.green(rawBorderColor),
                    Color.blue(rawBorderColor)
                )

                // The starting drawable matches toggleOption's unselected one, so the first tap
                // changes only the fill and text color.
                background = GradientDrawable().apply {
                    cornerRadius = borderRadius.toFloat()
                    setStroke(ScaleUtils.scaleWidth(optProps?.border?.top ?: 5, context, false), borderColor)
                    setColor(ColorParser.parseColor(backgroundColor))
                }

                // Padding and margins here are fixed pixels, not scaled.
                setPadding(16, 8, 16, 8)
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(100, 20, 100, 20)
                }

                // Each click toggles this button's option. JSONException and IOException are
                // logged and rethrown wrapped in RuntimeException; other exceptions pass through
                // unchanged.
                setOnClickListener {
                    try {
                        toggleOption(option, this)
                    } catch (e: JSONException) {
                        DebugLogger.errorLog("", "", e)
                        throw RuntimeException(e)
                    } catch (e: IOException) {
                        DebugLogger.errorLog("", "", e)
                        throw RuntimeException(e)
                    }
                }
            }
            buttonContainer.addView(button)
        }

        scrollView.addView(buttonContainer)
        addView(scrollView)

        // Submit's fill comes straight from primaryColor with a fixed 60-pixel radius, independent
        // of the option styling.
        val backgroundDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 60f
            setColor(ColorParser.parseColor(surveyQuestion.primaryColor))
        }
        val displayMetrics = context.resources.displayMetrics

        val buttonLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(100, 20, 100, 20)
        }
        val sendBtn = Button(context).apply {
            layoutParams = buttonLayoutParams
            background = backgroundDrawable
            text = "Submit"
            textSize = 13f
            setTextColor(ColorParser.parseColor("#ffffff"))
        }

        addView(createSpacer())
        addView(sendBtn)

        // The selection is read at tap time, so it reflects every toggle so far. An empty list
        // shows a toast and never calls the listener; with a null listener, a non-empty submit
        // does nothing.
        sendBtn.setOnClickListener {
            if (selectedOptions.isNotEmpty()) {
                listener?.onSelectionChanged(JSONArray(selectedOptions))
            } else {
                Toast.makeText(context, "Select At least One Option", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
