/*
 * Builds the view for one image component. The asset URL is built once, and its lowercased path
 * without the query chooses the route before any image view is made. An empty asset still gets the
 * sized and bordered image view, just with nothing loaded into it. The click listener goes on
 * whichever view is returned.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornersWithBorderTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.utility.ColorParser

/**
 * The view of an image widget (also share and copy buttons). Video assets get a VideoComponent,
 * GIFs load through Glide and other images through Picasso. width and height of 0, or
 * autoDimension, wrap the content.
 */
class ImageComponentView(
    private val context: Context,
    private val component: ImageComponent,
    private val parent: ViewGroup,
    private val clickListener: View.OnClickListener?,
) {
    fun build(): View {
        val props = component.props
        val url = AssetUrlBuilder.build(props.asset)
        val path = url.substringBefore('?').lowercase()
        // Only .mp4, .webm and .m3u8 paths with a non-empty asset take the video route. The
        // listener is handed to VideoComponent and the method returns early.
        if (props.asset.isNotEmpty() && (path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m3u8"))) {
            return VideoComponent(context, component, parent, props.thumbnail, clickListener).buildLayout()
        }
        // Both sides must be positive for a fixed size, so width 120 with height 0 wraps the
        // content.
        val fixed = !props.autoDimension && props.width > 0 && props.height > 0
        val image = RoundedImageView(context)
        image.cornerRadius = props.roundness.toFloat()
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.elevation = props.elevation.toFloat()
        image.setPadding(props.padding.left, props.padding.top, props.padding.right, props.padding.bottom)
        // The chosen mode is passed as both width and height. props.width and props.height only
        // matter in fixed mode.
        val size = if (fixed) "fixed" else "hugContent"
        image.layoutParams = kinesysLayoutParams(parent, size, size, props.width, props.height, props.margin, props.horiAlignment, props.verAlignment)
        val border = props.border
        // A border needs both hasBorder and a non-null border. This drawable has no fill, because
        // the background colour and opacity keep their default of 0.
        if (props.hasBorder && border != null) {
            image.background = BorderDrawable(
                border.top.toFloat(), border.right.toFloat(), border.bottom.toFloat(), border.left.toFloat(),
                ColorParser.parseColor(props.borderColor), props.roundness.toFloat(), props.borderOpacity
            )
        }
        if (props.asset.isNotEmpty()) {
            if (path.endsWith(".gif")) {
                Glide.with(context).asGif().load(url).into(image)
            } else {
                val request = Picasso.get().load(url)
                // When the size is fixed, Picasso scales the bitmap to fit inside width by height
                // and keeps its aspect ratio.
                if (fixed) request.resize(props.width, props.height).centerInside()
                // The transformation gets zero border widths and only the corner radius.
                request.transform(RoundedCornersWithBorderTransformation(0f, 0f, 0f, 0f, props.roundness.toFloat())).into(image)
            }
        }
        clickListener?.let { image.setOnClickListener(it) }
        return image
    }
}
