/*
 * Shows the stories of one task full screen, one slide at a time. onCreate builds the story list
 * once, and from then on showStory and showSlide drive the screen. showStory loads a story's
 * slides and resets to its first, and showSlide draws one slide and hands back to showStory at
 * either end. Both keep the index fields that post and slideCallback read to label their events. A
 * call to action runs either as HTML in a sheet or through runCta, which also serves clicks from
 * widgets drawn by KinesysUiBuilder. The video player exists only while a video slide is shown.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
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
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.TaskCta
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
 * custom HTML offers it in a bottom sheet. A slide's own widgets are drawn over its asset. Listeners
 * hear NUDGE_SLIDE_OPEN for each story shown and NUDGE_SLIDE_DISMISS when the viewer closes.
 */
class StoryActivity : AppCompatActivity() {
    lateinit var binding: StoryBinding
    private var task = JSONObject()
    private var stories: List<JSONObject> = emptyList()
    /**
     * slides and slideJson hold the current story's widgets, parsed and raw; index i in one
     * matches index i in the other, which showSlide and openCta rely on.
     */
    private var slides: List<Component> = emptyList()
    private var slideJson = JSONArray()
    /**
     * storyIndex changes only once a story with slides is found, so the events read it for the
     * story whose slides are loaded.
     */
    private var storyIndex = 0
    private var slideIndex = 0
    /**
     * Non-null only while a video slide is shown; each slide change releases it.
     */
    private var player: ExoPlayer? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        // A missing extra parses as an empty object rather than failing.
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
                    // A downward fling returns false and leaves the event unconsumed.
                    return velocityY < 0
                }
                if (velocityX < 0) {
                    // The swipe is posted before moving, so it is recorded against the story being
                    // left.
                    post(ACTIONS.SWIPE_LEFT, StoryActivityFlingLeftCallback())
                    showStory(storyIndex + 1)
                } else {
                    post(ACTIONS.SWIPE_RIGHT, StoryActivityFlingRightCallback())
                    // Step -1 makes stories without slides be skipped backwards; flinging right on
                    // the first story closes the viewer.
                    showStory(storyIndex - 1, -1)
                }
                return true
            }
        })
        // A fling is consumed here, so it is not also taken as a tap on the half it started on.
        val touch = View.OnTouchListener { _, e -> flings.onTouchEvent(e) }
        binding.btnNext.setOnTouchListener(touch)
        binding.btnPrevious.setOnTouchListener(touch)
        // An out-of-range position closes the viewer at once.
        showStory(intent.getIntExtra("storyArrayPosition", 0))
    }

    /** Past either end of the stories the viewer closes; a story with no slides is passed over in the direction of travel. */
    private fun showStory(index: Int, step: Int = 1) {
        val story = stories.getOrNull(index) ?: return finish()
        // Slides are the widgets of the variant at variant_index, or of the first variant when
        // unset. A missing variants array, variant or widgets list counts as no slides.
        val widgets = getJsonArray("variants", story)?.getJsonObjectAt(getInt("variant_index", story) ?: 0)
            ?.let { getJsonArray("widgets", it) } ?: JSONArray()
        // For example, index 2 with no slides and step 1 tries 3, then 4, until a story has slides
        // or the list ends and the viewer closes.
        if (widgets.length() == 0) return showStory(index + step, step)
        storyIndex = index
        val props = getJsonObject("props", story) ?: JSONObject()
        binding.storyTitle.text = getString("title", props) ?: getString("name", story) ?: ""
        binding.storySubTitle.text = getString("subTitle", props) ?: ""
        getString("thumbnail_image", props)?.let { Glide.with(this).load(AssetUrlBuilder.build(it)).into(binding.ivStoryPreview) }
        slideJson = widgets
        // Parsed to Component for typed props; the raw array is kept for values read as JSON, such
        // as gradient, hasCTA, cta and onClicks.
        slides = Gson().fromJson(slideJson.toString(), Array<Component>::class.java).toList()
        binding.segmentProgressBar.segmentCount = slides.size
        slideIndex = 0
        // These events go out after storyIndex, slides and slideIndex are set, so they carry the
        // new story and its first slide.
        post(ACTIONS.OPENED, StoryActivityMediaOpenedCallback())
        slideCallback(NCM.NUDGE_SLIDE_OPEN)
        showSlide(0)
    }

    /** Stepping before the first or after the last slide moves to the previous or next story. */
    private fun showSlide(index: Int) {
        // For example, Previous on slide 0 of story 3 shows story 2 from its first slide, since
        // showStory always starts at slide 0.
        if (index < 0) return showStory(storyIndex - 1, -1)
        if (index >= slides.size) return showStory(storyIndex + 1)
        slideIndex = index
        // Segments count from one, so slide 0 fills the first segment.
        binding.segmentProgressBar.setProgress(index + 1)
        val props: PropsX? = slides[index].props
        val rawProps = slideJson.getJsonObjectAt(index)?.let { getJsonObject("props", it) } ?: JSONObject()
        // As for floaters, the asset's updated entry may swap in another file and mark it a video.
        var asset = props?.asset ?: ""
        // The lookup uses only the part of the asset before any '?', so an asset with a query
        // string still finds its entry.
        val updated = FontRepository.getInstance()?.getUpdatedAssets(asset.substringBefore("?"))
        updated?.let { getString("f", it) }?.let { asset = it }
        // Only type vid plays as video; any other slide shows as an image.
        val video = updated?.let { getString("t", it) } == "vid"
        val url = AssetUrlBuilder.build(asset)
        // The previous slide's player is released before a new one may be made, so at most one
        // exists.
        player?.release()
        player = null
        binding.storyMediaPlayer.visibility = if (video) View.VISIBLE else View.GONE
        binding.storyImagview.visibility = if (video) View.GONE else View.VISIBLE
        // A slide with no gradient sets the background to null, clearing the previous slide's.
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
            // The image loads off the main thread through loadCachedImage.
            lifecycleScope.launch(Dispatchers.IO) { loadCachedImage(Ref.ObjectRef<String>().also { it.element = url }) }
        } else {
            // A slide with no asset clears the image left from the previous slide.
            binding.storyImagview.setImageDrawable(null)
        }
        // The swipe-up button shows for custom HTML or hasCTA; the label shows only when a cta
        // text is given as well.
        val cta = props?.hasCustomHtml == true || getBoolean("hasCTA", rawProps) == true
        binding.btnSwipeUp.visibility = if (cta) View.VISIBLE else View.GONE
        binding.tvCtatext.text = getString("cta", rawProps) ?: ""
        binding.tvCtatext.visibility = if (cta && binding.tvCtatext.text.isNotEmpty()) View.VISIBLE else View.GONE
        // Each slide draws into a page of its own, so a render still under way for the slide left
        // behind lands in a page no longer shown.
        binding.flPageBuilder.removeAllViews()
        // Without widgets no page is added, so the container stays empty after the clear above.
        if (slides[index].widgets == null) return
        val page = FrameLayout(this).also { binding.flPageBuilder.addView(it) }
        val story = stories[storyIndex]
        // Every widget click reaches runCta with only its click type and target.
        val click: TaskCta = { _, type, target, _, _ -> runCta(type, target) }
        // A missing id or name reaches the builder as the text null, since toString on a null
        // value gives that.
        KinesysUiBuilder().generateUi(
            uiComponents = slideJson.getJsonObjectAt(index).toString(),
            context = this,
            containerView = page,
            taskData = task,
            buttonClickHandler = click,
            textClickHandler = click,
            imageClickHandler = click,
            containerClickHandler = click,
            timerClickHandler = click,
            swipeClickHandler = click,
            _rootId = getString("id", story).toString(),
            _rootName = getString("name", story).toString(),
            _taskId = getString("id", task).toString(),
            _taskName = getJsonObject("vars", task)?.let { getString("s_title", it) }.toString(),
            templateData = getJsonObject("fwi", story),
            rootJson = story
        )
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun openCta() {
        val props = slides.getOrNull(slideIndex)?.props
        val onClicks = slideJson.getJsonObjectAt(slideIndex)?.let { getJsonObject("props", it) }?.let { getJsonObject("onClicks", it) }
        // Custom HTML is used only when hasCustomHtml is true, and then it wins over onClicks.
        val html = props?.customHtml?.takeIf { props.hasCustomHtml == true }
        if (html == null && onClicks == null) return
        if (html == null) {
            // Click types as KinesysUiBuilder numbers them.
            val type = mapOf(2 to "EXTERNAL_URL", 3 to "DEEP_LINK", 6 to "CLOSE", 7 to "EVENT")[onClicks?.let { getInt("type", it) }]
            return runCta(type, onClicks?.let { getString("target", it) } ?: "")
        }
        post(ACTIONS.CTA_CLICKED, StoryActivityCtaClickCallback())
        val sheet = BottomSheetDialog(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val drags = GestureDetector(this, StoryActivityGestureDetector(webView, sheet))
        // Returning false lets the WebView keep handling each touch while the detector also sees
        // it.
        webView.setOnTouchListener { _, e -> drags.onTouchEvent(e); false }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        sheet.setContentView(webView)
        sheet.show()
    }

    /** A click on the slide's CTA or on one of its widgets, by KinesysUiBuilder's click type. */
    private fun runCta(type: String?, target: String) {
        // Posted before acting, for every type including unknown ones, and before CLOSE finishes
        // the activity.
        post(ACTIONS.CTA_CLICKED, StoryActivityCtaClickCallback())
        when (type) {
            "EXTERNAL_URL", "DEEP_LINK" -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
            } catch (e: ActivityNotFoundException) {
            }
            "CLOSE" -> finish()
            "EVENT" -> Nudge.getInstance().track(target)
        }
    }

    /** Tells the listeners, Flutter among them, the campaign and story the viewer opened or closed. */
    private fun slideCallback(action: NCM) {
        // Sends nothing when there is no current story, as with an empty list.
        val story = stories.getOrNull(storyIndex) ?: return
        val map = HashMap<String, Any>()
        // A missing campaign id or title is sent as the text null, while a missing display id or
        // name is sent empty.
        map["CAMPAIGN_ID"] = getString("id", task).toString()
        map["CAMPAIGN_NAME"] = getJsonObject("vars", task)?.let { getString("s_title", it) }.toString()
        map["DISPLAY_ID"] = getString("id", story) ?: ""
        map["DISPLAY_NAME"] = getString("name", story) ?: ""
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(action.name, map))
    }

    /** Posts one action for the current story and slide to the campaign's actions. */
    private fun post(action: ACTIONS, handler: JsonStringHandler) {
        val story = stories.getOrNull(storyIndex) ?: return
        // Nothing is posted when the task has no id.
        val campaignId = getString("id", task) ?: return
        // widget_id is empty when there is no current slide, and answers is always sent empty.
        val record = JSONObject().put("root_id", getString("id", story))
            .put("widget_id", slides.getOrNull(slideIndex)?.id ?: "")
            .put("answers", JSONArray())
            .put("action", action.value)
        // variant_id is added only when the story has one.
        getInt("variant_id", story)?.let { record.put("variant_id", it) }
        FontRepository.getInstance()?.postEvent(campaignId, JSONArray().put(record), handler)
    }

    /**
     * Resumes a video paused by onStop; on image slides player is null and nothing happens.
     */
    override fun onStart() {
        super.onStart()
        player?.play()
    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sent before the player is released, with the story shown last.
        slideCallback(NCM.NUDGE_SLIDE_DISMISS)
        player?.release()
        player = null
    }
}
