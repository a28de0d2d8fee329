/*
 * Hosts a carousel: a RecyclerView of snapping pages, built by CarouselAdapter, fills this
 * FrameLayout. The container's border, rounding, visibility and click are applied to the frame
 * itself. An optional background asset is loaded into a target bound to this view: Glide with a
 * GifViewTarget for GIF paths, and Picasso with a BitmapBackgroundTarget for the rest.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.squareup.picasso.Picasso
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AnyClick
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AnyClick6
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import org.json.JSONObject

/**
 * A carousel: its widgets are pages of a snapping RecyclerView (one generateUi page each, see
 * CarouselAdapter), over the container's background asset.
 */
@SuppressLint("ViewConstructor")
class BackgroundTargetView(
    context: Context,
    props: ContainerProperties,
    parent: ViewGroup,
    clickListener: OnClickListener?,
    enabled: Boolean,
    widgets: JsonArray,
    isStreak: Boolean,
    rootJson: JSONObject?,
    stateIndex: Int,
    buttonClickHandler: AnyClick,
    textClickHandler: AnyClick,
    imageClickHandler: AnyClick,
    timerClickHandler: AnyClick,
    swipeClickHandler: AnyClick,
    containerClickHandler: AnyClick,
    customHandler: AnyClick6,
    templateData: JSONObject?,
    taskData: JSONObject?,
    taskStatus: JSONObject?,
    customData: HashMap<String, String>,
) : FrameLayout(context) {
    /** Kept so Picasso, which holds targets weakly, still delivers the bitmap. */
    private var bitmapTarget: BitmapBackgroundTarget? = null

    init {
        val pages = RecyclerView(context)
        // Only orientation "vertical" scrolls vertically. Any other value gives a horizontal
        // carousel.
        pages.layoutManager = LinearLayoutManager(context, if (props.orientation == "vertical") RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper settles the list on a single page after each fling, so the carousel
        // moves page by page.
        PagerSnapHelper().attachToRecyclerView(pages)
        pages.adapter = CarouselAdapter(
            templateData, props.infiniteScroll, widgets, context, isStreak, stateIndex, buttonClickHandler, textClickHandler,
            imageClickHandler, containerClickHandler, timerClickHandler, swipeClickHandler, customHandler,
            rootJson ?: JSONObject(), taskData, taskStatus, customData
        )
        // The padding goes on the RecyclerView rather than on the frame, so it insets only the
        // pages.
        pages.setPadding(props.padding.left, props.padding.top, props.padding.right, props.padding.bottom)
        addView(pages, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        applyContainerLook(props, parent, clickListener, enabled)
        props.asset?.takeIf { it.isNotEmpty() }?.let { asset ->
            val url = AssetUrlBuilder.build(asset)
            // The query string is dropped before the case-insensitive check, so "banner.GIF?v=2"
            // counts as a GIF.
            if (url.substringBefore('?').endsWith(".gif", true)) {
                Glide.with(context).asGif().load(url).into(GifViewTarget(this))
            } else {
                bitmapTarget = BitmapBackgroundTarget(this).also { Picasso.get().load(url).into(it) }
            }
        }
    }
}
