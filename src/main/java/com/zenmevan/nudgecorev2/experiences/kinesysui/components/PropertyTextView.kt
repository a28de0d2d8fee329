/*
 * Renders a TextProperties model onto an AppCompatTextView. applyProperties sets text, visibility,
 * font, color, size, links, background drawables, padding and layout params, and stores the
 * properties, parent and click listener in gproperties, gparent and clickListener.
 * updateProperties reuses those stored values to re-render a modified copy, so applyProperties
 * must run first. Layout params depend on the parent type, and weights are applied only through
 * LinearLayout params. The typeface is stashed when the view detaches and restored when it
 * attaches again.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.PropertiesModifier
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger

class PropertyTextView : AppCompatTextView {

    /**
     * Holds the typeface that was in use at detach time. It is non-null only between
     * onDetachedFromWindow and the next onAttachedToWindow.
     */
    private var detachedTypeface: Typeface? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the stashed font and then clears the stash, so attaching a view that was never
        // detached changes nothing.
        detachedTypeface?.let { typeface = it }
        detachedTypeface = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // After detaching, the view falls back to the default typeface; the previous font is
        // set again when the view is reattached.
        detachedTypeface = typeface
        typeface = Typeface.DEFAULT
    }

    /**
     * Set by applyProperties. Reading it before that first call throws, and updateProperties
     * catches and logs that exception.
     */
    lateinit var gproperties : TextProperties
    lateinit var gparent : ViewGroup
    var clickListener: OnClickListener? = null

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * The modifier runs on the result of copy(), so if the modifier throws, gproperties is never
     * reassigned. The new value is stored before re-rendering with the saved parent and listener.
     */
    fun updateProperties(newValues: PropertiesModifier) {
        try{
            val newProperties = gproperties.copy()
            newValues(newProperties)
            gproperties = newProperties
            applyProperties(gproperties, gparent, clickListener)
        }catch(exception: Exception){
            DebugLogger.logWithSentinel("Error",
                "Error while modifying properties: ${exception.message}")
            return
        }
    }

    fun applyProperties(
        properties: TextProperties,
        parent: ViewGroup,
        clickListener: OnClickListener?
    ) {

        // Stored before any rendering so that a later updateProperties can rebuild the view from
        // the same parent and listener.
        this.gproperties = properties
        this.gparent = parent
        this.clickListener = clickListener

        this.text = properties.text

        val vis = properties.visibility

        // A false value hides the view, and a true one shows it again after an update.
        this.visibility = if (!vis) View.GONE else View.VISIBLE

        DebugLogger.debugLog("SHB REV TEXT",properties.text +" "+ properties.height.toString()+" "+ properties.width.toString()+" "+properties.fontSize.toString()+" "+ properties.lineHeight.toString()+" ")

        // Drops the font's extra top and bottom padding, so the text box follows the padding and
        // lineHeight set below.
        this.includeFontPadding = false
        println(properties)

        DebugLogger.debugLog("FontText", "Calling Save9")

        // A custom font needs both family and variant. The lookup key joins them with an
        // underscore, so ff = "a" and fv = "b" give "a_b". If the repository instance is null or
        // has no typeface for that key, the current typeface stays.
        if (properties.ff != null && properties.fv != null) {
            DebugLogger.debugLog("FontText", "Calling Save8")
            val key = "${properties.ff}_${properties.fv}"
            // Get typeface from the font repository if available
            var typeface: Typeface? = null
            FontRepository.getInstance()?.let { repository ->
                typeface = FontRepository.getTypeface(key, context)
            }
            typeface?.let {
                DebugLogger.debugLog("FontText", "Calling Save7")
                this.setTypeface(it)
                invalidate() // Refresh the TextView
            }
        }

        this.setTextColor(ColorParser.parseColor(properties.fontColor))
        // fontSize is taken as raw pixels, so the system font scale is not applied here.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, properties.fontSize)
        DebugLogger.debugLog("lineHeight"+properties.text, properties.lineHeight.toString())
        DebugLogger.debugLog("lineHeight1"+properties.text, properties.fontSize.toString())
        this.lineHeight = properties.lineHeight

        // LinkMovementMethod makes link spans clickable. When autoLink is true, Linkify also adds
        // spans to the text that was just set.
        this.movementMethod = LinkMovementMethod.getInstance()
        this.setAutoLinkMask( if (properties.autoLink) 15 else 0)

        if (properties.autoLink) {
            Linkify.addLinks(this, Linkify.ALL )
        }



            // A roundness of -1 skips this block. Otherwise a BorderDrawable with zero border
            // widths and that corner radius is set. Without hasBg, the arguments that receive
            // bgColor and bgOpacity in the other branch get 0.
            if(properties.roundness !=-1){
                if(properties.hasBg) {

                    this.background = BorderDrawable(
                        0f,
                        0f,
                        0f,
                        0f,
                        0,
                        properties.roundness.toFloat(),
                        0,
                        ColorParser.parseColor(properties.bgColor),
                        properties.bgOpacity
                    )
                } else {

                    this.background = BorderDrawable(
                        0f,
                        0f,
                        0f,
                        0f,
                        0,
                        properties.roundness.toFloat(),
                        0,
                        0,
                        0
                    )
                }
        }
        // Runs after the roundness block, so when hasBorder is true its drawable replaces the one
        // set there. Roundness is passed through unchanged, so -1 reaches BorderDrawable as -1f.
        if (properties.hasBorder) {
        if(properties.hasBg) {

            this.background = BorderDrawable(
                properties.border.top,
                properties.border.right,
                properties.border.bottom,
                properties.border.left,
                ColorParser.parseColor(properties.borderColor),
                properties.roundness.toFloat(),
                properties.borderOpacity,
                ColorParser.parseColor(properties.bgColor),
                properties.bgOpacity
            )
        } else {

            // Without hasBg, the bgColor is still passed, but the argument that takes bgOpacity in
            // the branch above gets 0.
            this.background = BorderDrawable(
                properties.border.top,
                properties.border.right,
                properties.border.bottom,
                properties.border.left,
                ColorParser.parseColor(properties.borderColor),
                properties.roundness.toFloat(),
                properties.borderOpacity,
                ColorParser.parseColor(properties.bgColor),
                0
            )
        }
    }
        // A background asset is considered only when hasBg is true and the URL is non-null and
        // non-empty. The BackgroundLoader is registered as a global layout listener rather than
        // being run immediately.
        if (properties.hasBg) {
            properties.asset?.let { DebugLogger.debugLog("bgUrl", it) }
            val bgUrl = properties.asset

            if (bgUrl != null && bgUrl.isNotEmpty()) {

                // Add a global layout listener for the background asset
                val layoutChangeListener = BackgroundLoader(this , properties)

                this.viewTreeObserver.addOnGlobalLayoutListener(layoutChangeListener)
            }
        }
        val padding = properties.padding

        // Set other properties like padding, margin, gravity, etc.
        this.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        // layoutWeight stays -1 unless a full-size mode sets it to 1. Only the LinearLayout params
        // below read it, so the value set in the FrameLayout branch has no effect on FrameLayout
        // params.
        var layoutWeight: Int = -1
        var width: Int
        var height: Int
        // Each size mode maps the same way: "fullWidth" or "fullHeight" gives MATCH_PARENT,
        // "fixed" gives constWidth or constHeight, and any other string gives WRAP_CONTENT.
        when (parent) {
            is FrameLayout -> {
                width = when (properties.width) {
                    "fullWidth" -> {
                        layoutWeight = 1
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    "fixed" -> properties.constWidth
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }

                height = when (properties.height) {
                    "fullHeight" -> {
                        layoutWeight = 1
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    "fixed" -> properties.constHeight
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            is LinearLayout -> {
                // Handle LinearLayout parent
                DebugLogger.debugLog("here", "its linear layout")
                when (parent.orientation) {
                    // In a horizontal row, only "fullWidth" sets weight 1, so such a view shares
                    // the row's leftover width with other weighted children. "fullHeight" only
                    // matches the parent's height.
                    LinearLayout.HORIZONTAL -> {
                        DebugLogger.debugLog("here", "its h linear layout "+properties.height  )
                        width = when (properties.width) {
                            "fullWidth" -> {
                                layoutWeight = 1
                                ViewGroup.LayoutParams.MATCH_PARENT
                            }
                            "fixed" -> properties.constWidth
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                        height = when (properties.height) {
                            "fullHeight" -> ViewGroup.LayoutParams.MATCH_PARENT
                            "fixed" -> properties.constHeight
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                    else -> {
                        // it is vertical layout
                        DebugLogger.debugLog("here", "its v linear layout "+properties.height )
                        // In a vertical column the roles swap: only "fullHeight" sets weight 1,
                        // and "fullWidth" only matches the parent's width.
                        width = when (properties.width) {
                            "fullWidth" -> ViewGroup.LayoutParams.MATCH_PARENT
                            "fixed" -> properties.constWidth
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                        height = when (properties.height) {
                            "fullHeight" -> {
                                layoutWeight = 1
                                ViewGroup.LayoutParams.MATCH_PARENT }
                            "fixed" -> properties.constHeight
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                }
            }
            else -> {
                // Any other parent type wraps content on both axes and ignores the size modes.
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

        }
    // Params are rebuilt on every call, so margins and gravity from an earlier call are replaced
    // rather than merged.
    var params: ViewGroup.MarginLayoutParams? = null
            when (parent) {
                is FrameLayout -> {
                    params = FrameLayout.LayoutParams(width, height)
                    params.setMargins(properties.margin.left, properties.margin.top, properties.margin.right, properties.margin.bottom)
                    // A null listener leaves any listener set by an earlier call in place.
                    if(clickListener !=null) {
                        this.setOnClickListener(clickListener)
                    }
                    // Sets gravity of the text inside the view. An unrecognized alignment keeps
                    // the current gravity value.
                    val gravity = when (properties.alignment) {
                        "center" -> Gravity.CENTER
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> this.gravity // Default alignment
                    }
                    this.gravity = gravity
                DebugLogger.debugLog("Interaction",properties.horiAlignment+", "+properties.verAlignment)
                    // Layout gravity combines both axes with a bitwise or. For example,
                    // horiAlignment "center" with verAlignment "bottom" gives CENTER_HORIZONTAL or
                    // BOTTOM. An unrecognized value contributes 0 for its axis.
                    params.gravity = (when (properties.horiAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> 0
                    }) or (when (properties.verAlignment) {
                        "center" -> Gravity.CENTER_VERTICAL
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        else -> 0
                    })



                }

                else -> {
                    // Every parent that is not a FrameLayout, including the other-parent case
                    // above, gets LinearLayout params. Weight is passed only when a full-size mode
                    // set it. For example, in a horizontal row with width "fullWidth", this builds
                    // LinearLayout.LayoutParams(MATCH_PARENT, height, 1f).
                    params = if(layoutWeight !=-1) {
                        LinearLayout.LayoutParams(width, height, layoutWeight.toFloat())
                    }else{
                        LinearLayout.LayoutParams(width, height)
                    }
                    DebugLogger.debugLog("marginleft", properties.margin.bottom.toString()+properties.text)
                    params.setMargins(properties.margin.left, properties.margin.top, properties.margin.right, properties.margin.bottom)

                    if(clickListener !=null) {
                        DebugLogger.debugLog("SHB REV TEXT","Setting on click listener")
                        this.setOnClickListener(clickListener)
                    }

                    // Same text gravity mapping as the FrameLayout branch; an unrecognized
                    // alignment keeps the view's current gravity.
                    val gravity = when (properties.alignment) {
                        "center" -> Gravity.CENTER
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> this.gravity // Default alignment
                    }
                    this.gravity = gravity
                    DebugLogger.debugLog("LAlignment",properties.horiAlignment+", "+properties.verAlignment)

                    // Same axis combination as in the FrameLayout branch, so "right" with "top"
                    // gives END or TOP.
                    params.gravity = (when (properties.horiAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> 0
                    }) or (when (properties.verAlignment) {
                        "center" -> Gravity.CENTER_VERTICAL
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        else -> 0
                    })

                }
            }

        // Assigning layoutParams requests a new layout, so the view is measured again against the
        // new size and margins.
        this.layoutParams = params
}}
