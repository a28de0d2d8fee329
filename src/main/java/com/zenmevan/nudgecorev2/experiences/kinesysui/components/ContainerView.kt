/*
 * Turns container properties into Android layout. kinesysLayoutParams maps width, height,
 * alignment and margins onto params that match the parent's layout type. applyContainerLook sets
 * background, border, outline, elevation, visibility, params and click on any view. ContainerView2
 * puts an optional background image under a LinearLayout that receives the children, and
 * CustomHtmlView uses a WebView as its content. Both add their content first and call
 * applyContainerLook last.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.utility.ColorParser

/**
 * Layout params for a child placed by its props, by the same rules as PropertyTextView: in a
 * LinearLayout only the full size along its orientation takes weight 1.
 */
internal fun kinesysLayoutParams(parent: ViewGroup, width: String, height: String, constWidth: Int, constHeight: Int, margin: margin, hori: String, ver: String): ViewGroup.MarginLayoutParams {
    // "fixed" uses the constant as a pixel size, so width "fixed" with constWidth 200 gives 200.
    // Any value other than fullWidth or fixed wraps the content.
    val w = when (width) { "fullWidth" -> MATCH_PARENT; "fixed" -> constWidth; else -> WRAP_CONTENT }
    val h = when (height) { "fullHeight" -> MATCH_PARENT; "fixed" -> constHeight; else -> WRAP_CONTENT }
    // Unknown alignments add no gravity bits. hori "center" with ver "top" gives CENTER_HORIZONTAL
    // or TOP.
    val gravity = (when (hori) { "center" -> Gravity.CENTER_HORIZONTAL; "left" -> Gravity.START; "right" -> Gravity.END; else -> 0 }) or
        (when (ver) { "center" -> Gravity.CENTER_VERTICAL; "top" -> Gravity.TOP; "bottom" -> Gravity.BOTTOM; else -> 0 })
    val params = when (parent) {
        is FrameLayout -> FrameLayout.LayoutParams(w, h, gravity)
        else -> {
            // A horizontal LinearLayout weights a fullWidth child, and any other parent checks
            // fullHeight. Weight is given only when the parent really is a LinearLayout. Parents
            // that are neither FrameLayout nor LinearLayout also receive LinearLayout params.
            val weighted = if ((parent as? LinearLayout)?.orientation == LinearLayout.HORIZONTAL) width == "fullWidth" else height == "fullHeight"
            (if (parent is LinearLayout && weighted) LinearLayout.LayoutParams(w, h, 1f) else LinearLayout.LayoutParams(w, h)).apply { this.gravity = gravity }
        }
    }
    params.setMargins(margin.left, margin.top, margin.right, margin.bottom)
    return params
}

/** The look shared by container views: background, border, rounding, elevation, visibility, click. */
internal fun View.applyContainerLook(props: ContainerProperties, parent: ViewGroup, clickListener: View.OnClickListener?, enabled: Boolean) {
    background = BorderDrawable(
        props.border.top.toFloat(), props.border.right.toFloat(), props.border.bottom.toFloat(), props.border.left.toFloat(),
        ColorParser.parseColor(props.borderColor), props.roundness.toFloat(), if (props.hasBorder) props.borderOpacity else 0,
        ColorParser.parseColor(props.bgColor), if (props.hasBg) props.bgOpacity else 0
    )
    // The outline uses the view's size at outline time and the same radius as the drawable.
    // Clipping is switched on only when roundness is above 0.
    outlineProvider = RoundedOutlineProvider(props.roundness.toFloat())
    clipToOutline = props.roundness > 0
    elevation = props.elevation.toFloat()
    // "hidden" and "invisible" keep the view's space, and "gone" removes it. Any other value shows
    // the view.
    visibility = when (props.visibility) { "gone" -> View.GONE; "hidden", "invisible" -> View.INVISIBLE; else -> View.VISIBLE }
    layoutParams = kinesysLayoutParams(parent, props.width, props.height, props.constWidth, props.constHeight, props.margin, props.horiAlignment, props.verAlignment)
    // A disabled container gets no listener here, even when one is given.
    if (enabled && clickListener != null) setOnClickListener(clickListener)
}

open class ContainerView(context: Context) : FrameLayout(context) {
    /** True when this container is drawn inside a NudgeAppComponent. */
    fun handleAppComponent(): Boolean = generateSequence(parent) { it.parent }.any { it is NudgeAppComponent }
}

/** A container: its children go into linearContainer; a background asset is fitted behind them. */
class ContainerView2(context: Context, props: ContainerProperties, parent: ViewGroup, clickListener: OnClickListener?, enabled: Boolean) : ContainerView(context) {
    val linearContainer = LinearLayout(context)

    init {
        if (!props.asset.isNullOrEmpty()) {
            val image = RoundedImageView(context).apply { cornerRadius = props.roundness.toFloat(); scaleType = ImageView.ScaleType.CENTER_CROP }
            // The image is added before linearContainer, so FrameLayout draws it underneath the
            // children.
            addView(image)
            // ContainerLayoutListener is registered on the view tree observer with this view,
            // props and the image, so it works from laid-out sizes.
            viewTreeObserver.addOnGlobalLayoutListener(ContainerLayoutListener(this, props, image))
        }
        // Only "horizontal" places children in a row. Any other orientation stacks them
        // vertically.
        linearContainer.orientation = if (props.orientation == "horizontal") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        linearContainer.setPadding(props.padding.left, props.padding.top, props.padding.right, props.padding.bottom)
        addView(linearContainer, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        applyContainerLook(props, parent, clickListener, enabled)
    }
}

/** A container whose content is the WebView linearContainer. */
@SuppressLint("ViewConstructor")
class CustomHtmlView(context: Context, props: ContainerProperties, parent: ViewGroup, clickListener: OnClickListener?, enabled: Boolean) : FrameLayout(context) {
    val linearContainer = WebView(context)

    init {
        linearContainer.setPadding(props.padding.left, props.padding.top, props.padding.right, props.padding.bottom)
        addView(linearContainer, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        applyContainerLook(props, parent, clickListener, enabled)
    }
}
