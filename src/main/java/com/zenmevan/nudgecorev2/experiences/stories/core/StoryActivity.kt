package com.zenmevan.nudgecorev2.experiences.stories.core

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.databinding.StoryBinding
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.stories.models.Component
import com.zenmevan.nudgecorev2.experiences.stories.models.PropsX
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Story viewer started by StoriesUi with the task JSON ("completeJSON") and the tapped story's
 * position ("storyArrayPosition"). Each story root's variant widgets are its slides: taps on the
 * right and left halves step through slides, flings move between stories, and a slide with
 * custom HTML offers it in a bottom sheet.
 */
class StoryActivity : AppCompatActivity() {
    lateinit var binding: StoryBinding
    private var task = JSONObject()
    private var stories: List<JSONObject> = emptyList()
    private var slides: List<Component> = emptyList()
    private var slideJson = JSONArray()
    private var storyIndex = 0
    private var slideIndex = 0
    private var player: ExoPlayer? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        task = JSONObject(intent.getStringExtra("completeJSON") ?: "{}")
        stories = VariantMerger.mergeVariants(task, null, null, null)
        binding.btnClose.setOnClickListener { finish() }
        binding.btnNext.setOnClickListener { showSlide(slideIndex + 1) }
        binding.btnPrevious.setOnClickListener { showSlide(slideIndex - 1) }
        binding.btnSwipeUp.setOnClickListener { openCta() }
        binding.tvCtatext.setOnClickListener { openCta() }
        binding.lottieAnimation.addAnimatorListener(StoryActivityConfettiListener(binding.lottieAnimation))
        val flings = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Swiping up opens the slide's call to action.
                if (abs(velocityX) <= abs(velocityY)) {
                    if (velocityY < 0) openCta()
                    return velocityY < 0
                }
                if (velocityX < 0) {
                    post(ACTIONS.SWIPE_LEFT, StoryActivityFlingLeftCallback())
                    showStory(storyIndex + 1)
                } else {
                    post(ACTIONS.SWIPE_RIGHT, StoryActivityFlingRightCallback())
                    showStory(storyIndex - 1)
                }
                return true
            }
        })
        // A fling is consumed here, so it is not also taken as a tap on the half it started on.
        val touch = View.OnTouchListener { _, e -> flings.onTouchEvent(e) }
        binding.btnNext.setOnTouchListener(touch)
        binding.btnPrevious.setOnTouchListener(touch)
        showStory(intent.getIntExtra("storyArrayPosition", 0))
    }

    /** Past either end of the stories the viewer closes. */
    private fun showStory(index: Int) {
        val story = stories.getOrNull(index) ?: return finish()
        storyIndex = index
        val props = getJsonObject("props", story) ?: JSONObject()
        binding.storyTitle.text = getString("title", props) ?: getString("name", story) ?: ""
        binding.storySubTitle.text = getString("subTitle", props) ?: ""
        getString("thumbnail_image", props)?.let { Glide.with(this).load(AssetUrlBuilder.build(it)).into(binding.ivStoryPreview) }
        slideJson = getJsonArray("variants", story)?.getJsonObjectAt(getInt("variant_index", story) ?: 0)
            ?.let { getJsonArray("widgets", it) } ?: JSONArray()
        slides = Gson().fromJson(slideJson.toString(), Array<Component>::class.java).toList()
        binding.segmentProgressBar.segmentCount = slides.size
        slideIndex = 0
        post(ACTIONS.OPENED, StoryActivityMediaOpenedCallback())
        showSlide(0)
    }

    /** Stepping before the first or after the last slide moves to the previous or next story. */
    private fun showSlide(index: Int) {
        if (index < 0) return showStory(storyIndex - 1)
        if (index >= slides.size) return showStory(storyIndex + 1)
        slideIndex = index
        binding.segmentProgressBar.setProgress(index + 1)
        val props: PropsX? = slides[index].props
        val rawProps = slideJson.getJsonObjectAt(index)?.let { getJsonObject("props", it) } ?: JSONObject()
        // As for floaters, the asset's updated entry may swap in another file and mark it a video.
        var asset = props?.asset ?: ""
        val updated = FontRepository.getInstance()?.getUpdatedAssets(asset.substringBefore("?"))
        updated?.let { getString("f", it) }?.let { asset = it }
        val video = updated?.let { getString("t", it) } == "vid"
        val url = AssetUrlBuilder.build(asset)
        player?.release()
        player = null
        binding.storyMediaPlayer.visibility = if (video) View.VISIBLE else View.GONE
        binding.storyImagview.visibility = if (video) View.GONE else View.VISIBLE
        binding.flStory.background = getString("gradient", rawProps)?.let { StorySingleView().createLayerDrawableRect(this, it, 0f) }
        if (video) {
            player = ExoPlayer.Builder(this).build().also {
                binding.storyMediaPlayer.player = it
                it.setMediaItem(MediaItem.fromUri(url))
                it.playWhenReady = true
                it.prepare()
            }
        } else if (asset.isNotEmpty()) {
            binding.storyImagview.scaleType = if (props?.objectFit == "cover") ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            lifecycleScope.launch(Dispatchers.IO) { loadCachedImage(Ref.ObjectRef<String>().also { it.element = url }) }
        } else {
            binding.storyImagview.setImageDrawable(null)
        }
        val cta = props?.hasCustomHtml == true || getBoolean("hasCTA", rawProps) == true
        binding.btnSwipeUp.visibility = if (cta) View.VISIBLE else View.GONE
        binding.tvCtatext.text = getString("cta", rawProps) ?: ""
        binding.tvCtatext.visibility = if (cta && binding.tvCtatext.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun openCta() {
        val props = slides.getOrNull(slideIndex)?.props
        val onClicks = slideJson.getJsonObjectAt(slideIndex)?.let { getJsonObject("props", it) }?.let { getJsonObject("onClicks", it) }
        val html = props?.customHtml?.takeIf { props.hasCustomHtml == true }
        if (html == null && onClicks == null) return
        post(ACTIONS.CTA_CLICKED, StoryActivityCtaClickCallback())
        if (html == null) {
            // Click types as in KinesysUiBuilder: 2 external URL, 3 deep link, 6 close, 7 event.
            val target = onClicks?.let { getString("target", it) } ?: ""
            when (onClicks?.let { getInt("type", it) }) {
                2, 3 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                6 -> finish()
                7 -> Nudge.getInstance().track(target)
            }
            return
        }
        val sheet = BottomSheetDialog(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val drags = GestureDetector(this, StoryActivityGestureDetector(webView, sheet))
        webView.setOnTouchListener { _, e -> drags.onTouchEvent(e); false }
        webView.loadData(html, "text/html", "UTF-8")
        sheet.setContentView(webView)
        sheet.show()
    }

    /** Posts one action for the current story and slide to the campaign's actions. */
    private fun post(action: ACTIONS, handler: JsonStringHandler) {
        val story = stories.getOrNull(storyIndex) ?: return
        val campaignId = getString("id", task) ?: return
        val record = JSONObject().put("root_id", getString("id", story))
            .put("widget_id", slides.getOrNull(slideIndex)?.id ?: "")
            .put("answers", JSONArray())
            .put("action", action.value)
        getInt("variant_id", story)?.let { record.put("variant_id", it) }
        FontRepository.getInstance()?.postEvent(campaignId, JSONArray().put(record), handler)
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }
}
