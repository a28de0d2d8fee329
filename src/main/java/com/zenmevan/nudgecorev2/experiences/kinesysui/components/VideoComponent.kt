/*
 * Shows a remote video inside a FrameLayout, with its thumbnail image drawn on top and an optional
 * mute toggle. The constructor copies sizing, border and alignment props and registers the
 * instance with NudgeGlobalCallbackManager. buildLayout then builds the views, loads the thumbnail
 * with Picasso and, when an asset is set, calls playVideo. playVideo needs the layout property, so
 * it must run after buildLayout. It reuses or creates one ExoPlayer, streams the video through a
 * SimpleCache shared by every component, and starts a background thread that writes the whole file
 * into that cache. AttachStateListener later starts playback or releases the player as the layout
 * enters or leaves a window.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.database.ExoDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.Border
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getString
import com.squareup.picasso.Picasso

import java.io.File

// Renders a video asset over its thumbnail, with an optional mute toggle
class VideoComponent(private val context: Context, imageData: ImageComponent, parent: ViewGroup, thumbnail:String, private val clickListener:View.OnClickListener?):
    NudgeGlobalCallback {

    /**
     * Set in buildLayout. playVideo adds the AttachStateListener to this property rather than to
     * its own layout argument.
     */
    lateinit var layout: FrameLayout
    /**
     * Created on first use in playVideo and reused on later calls. AttachStateListener nulls it
     * through releasePlayer on detach, so the next playVideo call builds a new one.
     */
    private var player: ExoPlayer? = null
    private var assetUrl = ""
    private var thumbnailUrl = ""
    /**
     * Raw pixel sizes passed straight to LayoutParams. The defaults of 10 are always replaced in
     * init.
     */
    private var height = 10
    private var width = 10
    /**
     * Built in the argument order top, bottom, left, right, matching the calls in init.
     */
    private var padding = com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding(0,0,0,0)
    private var margin = com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin(0,0,0,0)
    private var elevation = 1
    private var roundness = 1
    private lateinit var parentView:ViewGroup
    private var border = Border(
        left = 0,
        top = 0,
        right = 0,
        bottom = 0
    )
    /**
     * Selects which BorderDrawable buildLayout creates. The colour and opacity only take part when
     * this is true.
     */
    private var hasBorder = false
    private var borderColor = ""
    private var borderOpacity = 1
    /**
     * Mapped to a Gravity flag in buildLayout. Any value outside the handled strings adds no
     * gravity for that axis.
     */
    private var horiAlignment = "center"
    private var verAlignment = "center"
    /**
     * Turns on both the PlayerView controller and the mute button.
     */
    private var showControl = false
    private var repeatVideo = false

    /**
     * props.border is force-unwrapped, so a null border throws here, after registration with
     * NudgeGlobalCallbackManager has already happened.
     */
    init {
        NudgeGlobalCallbackManager.registerListener(this)
        val props = imageData.props
        this.horiAlignment=imageData.props.horiAlignment
        this.verAlignment=imageData.props.verAlignment
        this.roundness=props.roundness
        this.assetUrl=props.asset
        this.elevation=props.elevation
        this.border=props.border!!
        val hasAction=props.hasAction
        this.hasBorder=props.hasBorder
        this.borderColor=props.borderColor
        this.borderOpacity=props.borderOpacity
        val autoDimension=props.autoDimension
        this.width=props.width
        this.height=props.height
        this.showControl=props.showControl
        this.repeatVideo=props.repeatVideo
        this.thumbnailUrl=thumbnail
        this.parentView=parent
        var padding=props.padding
        this.padding= com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding(padding.top, padding.bottom,padding.left, padding.right)
        var margin=props.margin
        this.margin = com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin(margin.top, margin.bottom,margin.left, margin.right)
        this.padding = com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding(
            this.padding.top, this.padding.bottom,
            this.padding.left, this.padding.right)
    }

    override fun onEvent(event: NudgeCallback) {
        val isInternal=event is NudgeInternalCallback
    }
    fun buildLayout(): FrameLayout {
        BorderDrawable(0f,0f,0f,0f,0,0f,0,0,0)
        // With a border, the widths are passed in top, right, bottom, left order along with the
        // parsed colour. Without one, the widths are zero. Roundness and opacity are passed either
        // way, so the corners stay rounded.
        val backgroundOfLayout=
            if(hasBorder) BorderDrawable(border.top.toFloat(), border.right.toFloat(), border.bottom.toFloat(), border.left.toFloat(), ColorParser.parseColor(borderColor),roundness.toFloat(), borderOpacity, Color.RED, 0 )
            else BorderDrawable(0f,0f,0f,0f,0,roundness.toFloat(), borderOpacity, 0, 0 )
        layout =  FrameLayout(context)
        // The PlayerView is videoPlayer, while playerView is the ImageView that holds the
        // thumbnail. Both get the same width and height, so the thumbnail exactly covers the
        // video.
        val videoPlayer = PlayerView(context)
        val videoLayoutParams = LinearLayout.LayoutParams(width, height)
        val playerView = ImageView(context)
        val playerLayoutParams = LinearLayout.LayoutParams(width, height)
        playerView.layoutParams = playerLayoutParams
        videoPlayer.layoutParams=videoLayoutParams
        videoPlayer.background = backgroundOfLayout
        DebugLogger.debugLog("video padding","${padding.left},${padding.top},${padding.right},${padding.bottom}")
        DebugLogger.debugLog("video margin","${margin.left},${margin.top},${margin.right},${margin.bottom}")
        // Padding goes on the outer FrameLayout, while margins and gravity go on its LayoutParams.
        layout.setPadding(padding.left, padding.top,padding.right,padding.bottom)
        videoPlayer.elevation = elevation.toFloat()
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(margin.left,margin.top,margin.right,margin.bottom)
        // For example, "right" with "top" gives END or TOP. "middle" with "bottom" gives just
        // BOTTOM, because the unknown horizontal value contributes 0.
        layoutParams.gravity=when(this.horiAlignment){
            "center"->Gravity.CENTER_HORIZONTAL
            "right"->Gravity.END
            "left"->Gravity.START
            else->{0}
        }or when(this.verAlignment){
            "center"->Gravity.CENTER_VERTICAL
            "top"->Gravity.TOP
            "bottom"->Gravity.BOTTOM
            else->{0}
        }
        layout.layoutParams=layoutParams
        clickListener?.let { layout.setOnClickListener(it) }
        layout.addView(videoPlayer)
        // The thumbnail is added after the PlayerView and given a higher elevation, so it draws
        // above the video.
        playerView.elevation= 100f
        layout.addView(playerView)
        // The image is shrunk by the border widths. For example, width 300, height 200 with
        // borders left 2, right 2, top 1 and bottom 1 loads at 296×198.
        Picasso.get().load(NudgeSessionData.baseAssetUrl + thumbnailUrl)
            .resize(width-(border.right+border.left), height-(border.bottom+border.top))
            .into(playerView)
        // An empty asset leaves only the thumbnail, and no player is created.
        if (assetUrl.isNotEmpty()) {
            playVideo(AssetUrlBuilder.build(assetUrl), NudgeSessionData.baseAssetUrl + thumbnailUrl,
                videoPlayer,playerView,showControl,layout)
            // The player exists even if NudgeSessionData.context was null, but in that case it has
            // no media source set.
            videoPlayer.player = player
        }
        return layout
    }

    fun playVideo(
        videoUrl: String,
        artwork: String,
        videoPlayer: PlayerView,
        playerView: ImageView,
        showController: Boolean,
        layout: FrameLayout
    ) {
        Log.d("NudgeVideoPlayer", "Playing video from URL: $videoUrl")
        // A new listener is added on every call, so repeated calls stack several of them on the
        // same layout.
        this.layout.addOnAttachStateChangeListener(AttachStateListener(this))
        if (player == null) {
            // These buffer settings apply only when a player is built here. A reused player keeps
            // the load control it was created with.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    5_000,  // Min buffer (5 sec)
                    10_000, // Max buffer (10 sec)
                    5_000,  // Buffer required to start playback
                    2_000   // Buffer needed after rebuffering
                )
                .setTargetBufferBytes(1_000_000)
                .build()

            player = ExoPlayer.Builder(context).setLoadControl(loadControl).build()
        }
        // When the session context is null, all media setup is skipped. The session context is
        // used only for the cache, and the component's context for the upstream source.
        NudgeSessionData.context?.let { ctx ->
            val dataSourceFactory = DefaultDataSource.Factory(context)

            // Reads are served from the shared SimpleCache first and fall back to
            // DefaultDataSource. FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error bypass the
            // cache instead of failing playback.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(CacheProvider.getCache(ctx))
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            val mediaItem = MediaItem.fromUri(Uri.parse(videoUrl))
            val mediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(mediaItem)
            // Playback starts muted. AttachStateListener sets the volume to 1f when the layout
            // attaches to a window.
            player?.run {
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true
                repeatMode = if (repeatVideo)  Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                volume = 0f
            }

            // FILL stretches the video to the view bounds and ignores its aspect ratio.
            videoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
            videoPlayer.useController = showController
            videoPlayer.apply {

                // Used as raw pixels for the top and end margins, whereas the button size is
                // scaled by density. At density 2.0 the button is 48px with 24px margins.
                val cornerRadius = 24
                val gradient = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x66000000)  // Black with 40% opacity
                }

                // The callOnClick below flips this to true straight away. The button therefore
                // first shows the mute asset and keeps volume at 0f.
                var isMuted = false
                if (showController) {
                    val controlButton = ImageView(context)
                    val layoutParams = FrameLayout.LayoutParams(
                        (24 * context.resources.displayMetrics.density).toInt(),
                        (24 * context.resources.displayMetrics.density).toInt()
                    )
                    layoutParams.gravity = Gravity.TOP or Gravity.END
                    layoutParams.topMargin = cornerRadius;
                    layoutParams.marginEnd = cornerRadius;
                    controlButton.layoutParams = layoutParams
                    controlButton.scaleType = ImageView.ScaleType.CENTER_INSIDE

                    controlButton.background = gradient
                    var mutedAsset = ""
                    var unmutedAsset = ""
                    // Both icon names come from FontRepository params. If those params are
                    // missing, the names stay empty.
                    FontRepository.getInstance()?.getParams()?.let {
                        mutedAsset =  getString("mute",it) ?: ""
                    }
                    FontRepository.getInstance()?.getParams()?.let {
                        unmutedAsset =  getString("unmute",it) ?: ""
                    }
                    Log.d("NudgeFloaterPopup",AssetUrlBuilder.build(mutedAsset))
                        // After the initial callOnClick sets isMuted to true, the first user tap
                        // sets it to false, loads the unmute icon and sets the volume to 1f. The
                        // next tap reverses this.
                        controlButton.setOnClickListener{
                            isMuted = !isMuted

                            // Load the appropriate image based on the mute state
                            val imageUrl = if (isMuted) AssetUrlBuilder.build(mutedAsset) else AssetUrlBuilder.build(unmutedAsset)

                            // Load the image into the view
                            Glide.with(controlButton.context)
                                .load(imageUrl)
                                .override(35, 35)  // Resize the image
                                .fitCenter()  // Fit the image without cropping
                                .into(controlButton)
                            // The player is read at tap time, so once it has been released the tap
                            // only swaps the icon.
                            this@VideoComponent.player?.volume =  if (isMuted) 0f else 1f
                        }
                    controlButton.callOnClick()
                    // The button goes on the outer FrameLayout with TOP or END gravity, not on the
                    // PlayerView, so it overlays the video's corner.
                    layout.addView(controlButton)
                }
            }

            // A new listener is added on every call, including to a player that is being reused.
            player?.addListener(ThumbnailPlaybackListener(playerView))
            // Runs alongside playback and fills the same cache that the player reads from.
            cacheInBackground(videoUrl, cacheDataSourceFactory)
        }
    }



    /**
     * Holds one SimpleCache for the whole process. A SimpleCache locks its directory, so every
     * component must share this instance instead of building its own.
     */
    object CacheProvider {
        private var cache: SimpleCache? = null

        fun getCache(context: Context): SimpleCache {
            if (cache == null) {
                synchronized(this) {
                    if (cache == null) {
                        val cacheDir = File(context.cacheDir, "video_cache")
                        // 10L × 1024 × 1024 = 10,485,760 bytes. Once the cache exceeds that, the
                        // least recently used content is evicted first.
                        val cacheEvictor = LeastRecentlyUsedCacheEvictor(10L * 1024 * 1024) // 10MB cache size
                        val databaseProvider = ExoDatabaseProvider(context) // Required for metadata storage
                        cache = SimpleCache(cacheDir, cacheEvictor, databaseProvider)
                    }
                }
            }
            // After the synchronized block the cache is never null, so this unwrap cannot throw.
            return cache!!
        }
    }


    /**
     * Starts one plain thread per call, tied to no lifecycle. It keeps downloading after the view
     * detaches or the player is released.
     */
    fun cacheInBackground(videoUrl: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        Thread {
            cacheUrl(videoUrl, cacheDataSourceFactory)
        }.start()
    }



    /**
     * CacheWriter.cache() blocks until the whole resource is cached and skips ranges that are
     * already stored. Any exception, such as a network failure, is printed and then dropped.
     */
    fun cacheUrl(videoUrl: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        try {
            val dataSpec = DataSpec(Uri.parse(videoUrl))
            val progressListener = CacheWriter.ProgressListener { contentLength, bytesCached, newBytesCached ->
                logCacheProgress(contentLength, bytesCached, newBytesCached)
            }
            val cacheWriter = CacheWriter(
                cacheDataSourceFactory.createDataSource(),
                dataSpec,
                null, // Provide a byte array buffer if needed (null = default)
                progressListener
            )
            cacheWriter.cache()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

/**
 * Integer percentage of the resource cached. For example, 500,000 of 2,000,000 bytes prints 25%.
 * An unknown or zero content length prints 0%.
 */
fun logCacheProgress(contentLength: Long, bytesCached: Long, newBytesCached: Long) {
    val progress = if (contentLength > 0) (bytesCached * 100 / contentLength).toInt() else 0
    println("Caching progress: $progress%")
}

    /**
     * Gives AttachStateListener access to the private player. releasePlayer only drops the
     * reference, so stopping and releasing the player are left to the caller.
     */
    companion object {
        fun getPlayer(component: VideoComponent): ExoPlayer? {
            return component.player
        }

        fun releasePlayer(component: VideoComponent) {
            component.player = null
        }
    }
}
