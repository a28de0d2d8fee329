/*
 * Binds each story root to a recycled item view. Each holder records the layout's text sizes and
 * its card size and radius when it is made. A bind falls back to those values whenever a root's
 * props lack one, so a holder reused after a customised story is reset instead of keeping the
 * earlier look.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

/**
 * Tray items, one per story root: thumbnail, title and subtitle from the root's props, text
 * coloured for the current light or dark mode. A tap reports the story and its position.
 */
class StoriesAdapter(
    private val stories: List<JSONObject>,
    private val clickListener: StoryClickListener,
    private val headLightColor: String? = null,
    private val headDarkColor: String? = null,
    private val subHeadDarkColor: String? = null,
    private val subHeadLightColor: String? = null
) : RecyclerView.Adapter<StoriesAdapter.StoryHolder>() {
    /**
     * Read on each bind only, so a change affects items bound afterwards and not those already
     * shown.
     */
    var showShimmer = false

    class StoryHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout's root must be a ShimmerFrameLayout; any other root fails this cast when
         * the holder is made.
         */
        val shimmer = view as ShimmerFrameLayout
        val card: CardView = view.findViewById(R.id.story_item_card)
        val image: ImageView = view.findViewById(R.id.story_item_image)
        val title: TextView = view.findViewById(R.id.story_item_title)
        val subtitle: TextView = view.findViewById(R.id.story_item_subtitle)
        /**
         * Layout defaults in pixels, taken before any bind changes them.
         */
        val titleSize = title.textSize
        val subtitleSize = subtitle.textSize
        val cardWidth = card.layoutParams.width
        val cardHeight = card.layoutParams.height
        val cardRadius = card.radius
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StoryHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false))

    override fun getItemCount() = stories.size

    override fun onBindViewHolder(holder: StoryHolder, position: Int) {
        val story = stories[position]
        // A root without props binds with an empty object, so every value below takes its
        // fallback.
        val props = getJsonObject("props", story) ?: JSONObject()
        val ctx = holder.itemView.context
        // Checked on every bind from the item's own configuration, so items bound after a switch
        // between light and dark mode use the matching colours.
        val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        holder.title.text = getString("title", props) ?: getString("name", story) ?: ""
        holder.subtitle.text = getString("subTitle", props) ?: ""
        holder.subtitle.visibility = if (holder.subtitle.text.isEmpty()) View.GONE else View.VISIBLE
        color(if (dark) headDarkColor else headLightColor)?.let { holder.title.setTextColor(it) }
        color(if (dark) subHeadDarkColor else subHeadLightColor)?.let { holder.subtitle.setTextColor(it) }
        // A given size is taken as sp, since the one-argument setter uses sp; with none, the
        // captured pixel size is put back. For example, titleFontSize 14 gives 14sp, and no value
        // gives the layout's size.
        getInt("titleFontSize", props)?.let { holder.title.textSize = it.toFloat() } ?: holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleSize)
        getInt("subTitleFontSize", props)?.let { holder.subtitle.textSize = it.toFloat() } ?: holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.subtitleSize)
        // Sizes and roundness from the props are scaled by ScaleUtils; without them the captured
        // layout values come back.
        holder.card.layoutParams.width = getInt("thumbnailWidth", props)?.let { ScaleUtils.scaleWidth(it, ctx, false) } ?: holder.cardWidth
        holder.card.layoutParams.height = getInt("thumbnailHeight", props)?.let { ScaleUtils.scaleHeight(it, ctx, false) } ?: holder.cardHeight
        holder.card.radius = getInt("thumbnailRoundness", props)?.let { ScaleUtils.scaleWidth(it, ctx, false).toFloat() } ?: holder.cardRadius
        // Clearing when there is no thumbnail stops a recycled item from showing the image of the
        // story it held before.
        getString("thumbnail_image", props)?.let { Glide.with(holder.image).load(AssetUrlBuilder.build(it)).into(holder.image) } ?: Glide.with(holder.image).clear(holder.image)
        if (showShimmer) holder.shimmer.startShimmer() else holder.shimmer.hideShimmer()
        // adapterPosition is read at tap time, so it follows later moves, and it is NO_POSITION
        // for an item already removed.
        holder.itemView.setOnClickListener { clickListener.onStoryClick(story, holder.adapterPosition) }
    }

    /** A colour the host gave in a form ColorParser does not read is ignored. */
    private fun color(value: String?) = value?.let { runCatching { ColorParser.parseColor(it) }.getOrNull() }
}
