/*
 * Shows one media item, either a looping ExoPlayer video drawn into a TextureView or a
 * Glide-loaded image or GIF, with an overlay container on top whose widgets KinesysUiBuilder
 * builds from one variant of rootdata. The constructor runs in a fixed order: it reads show_pb,
 * then loads the media, then builds the overlay, so the overlay is added last and draws above the
 * media. Every click from the generated UI goes through handleClick, which records the click, acts
 * on its type and may dismiss the owning NudgeFloaterPopup. show and hide switch the overlay and
 * resize the media between the given width/height and MATCH_PARENT, while mute, unmute, play and
 * release act only on the video player.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

/**
 * The width and height passed in are the collapsed media size in pixels; rootdata supplies props,
 * fwi and variants, and completeJSON supplies the item id and vars.
 */
class NudgeFloaterView(
    context: Context,
    private val mediaType: MediaType2,
    private val mediaUrl: String,
    private val width: Int,
    private val height: Int,
    private val rootdata: JSONObject,
    private val customData: HashMap<String, String>,
    var completeJSON: JSONObject,
    var nudgeFloaterPopup: NudgeFloaterPopup,
) : FrameLayout(context) {

    /**
     * player and playerView are set only for VIDEO and imageView only for IMAGE; the other fields
     * stay null, so every use goes through safe calls.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var imageView: ImageView? = null

    /**
     * Overlay that holds the generated UI; it stays GONE after construction unless showPB is true
     * or show() is called.
     */
    private var container : FrameLayout ? = null
    /**
     * Set in setupPlayer from props.showExpandedVideoControls and read only by show().
     */
    private var showExpandedControls: Boolean = false
    /**
     * Replaces the PlayerView's own video surface in setupPlayer.
     */
    val textureView = TextureView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
    var showPB : Boolean = false
    init {
        DebugLogger.debugLog("NF","lOADING iMAGE")
        // Only an explicit true for show_pb counts; a missing value or missing props leaves showPB
        // false.
        getJsonObject("props", rootdata)?.let { props ->
         showPB = getBoolean("show_pb", props) == true
        }

        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        translationX = 0f
        translationY = 0f


        // Load media
        when (mediaType) {
            MediaType2.VIDEO -> setupPlayer()
            MediaType2.IMAGE -> loadImage()
        }
        // Runs after the media is loaded, so the container is the later child of this FrameLayout
        // and draws over the video or image.
        setupContainer()

        clipToOutline = true
    }



    enum class MediaType2 {
        VIDEO, IMAGE
    }
    fun handleClick(
        target: String,
        clicktype: String,
        buttonId: String,
        handleNudgeEndResult: Int,
        closeRoot : Boolean?
    ){


            DebugLogger.debugLog("NudgeFloater", "Button clicked: $buttonId")
        // Clicks whose type is the literal "CLOSE" are not sent to ExperienceTracker; all other
        // types are tracked before routing.
        if (clicktype!="CLOSE"){
            ExperienceTracker.trackClick(rootdata.toString(), handleNudgeEndResult, completeJSON.toString(), buttonId)

        }


        // This local hides the constructor's customData, so internal tracking receives the whole
        // completeJSON.
        val customData = completeJSON
        val contextManager = FontRepository.getInstance()
        // Falls back to a UserDetails with empty fields when the repository or its user details is
        // null.
        val userDetails = contextManager?.getUserDetails() ?: UserDetails("", "", "", "", "", "", null)
        try {
            DebugLogger.debugLog("Navigating", target)
            if(clicktype==CLICK_TYPE.DEEPLINK.value || clicktype==CLICK_TYPE.EXTERNAL.value ){
                NudgeActions.openUrl(target,clicktype)

            }else if(clicktype==CLICK_TYPE.CLOSE.value){
                DebugLogger.debugLog("NudgeFloater", "Close clicked")
                nudgeFloaterPopup.dismissPopup(nudgeFloaterPopup, buttonId)
            }else if(clicktype==CLICK_TYPE.ROOT.value){
                // Splits the target into destination and query, e.g. "home?tab=2&src=nf" gives
                // dest "home" and data {tab: 2, src: "nf"}; numbers become Int, and pieces that do
                // not split into exactly two parts, such as "flag" or "a=b=c", are dropped.
                val splitDeeplink = target.split("?")
                val dest = splitDeeplink[0]
                val deeplinkData = HashMap<String, Any>()

                if(splitDeeplink.size>1){
                    val dataParamsString = splitDeeplink[1]
                    val splitParams = dataParamsString.split("&")
                    for (params in splitParams){
                        val keyValue = params.split("=")
                        if(keyValue.size==2){
                            deeplinkData[keyValue[0]] = keyValue[1].toIntOrNull() ?: keyValue[1]
                        }
                    }
                }
                val contextManager = FontRepository.getInstance()
                // Dispatches only when the repository actually has user details, even though a
                // fallback UserDetails was built above.
                if(contextManager?.getUserDetails() != null ){
                    NudgeActions.dispatchInternalTrack(customData,"",null,null ,null,userDetails,dest,deeplinkData)
                }
            }else if(clicktype==CLICK_TYPE.EVENT.value){
                NudgeActions.trackEvent(target)
            }else if (clicktype==CLICK_TYPE.CB.value){

            }
        }catch (e: Exception) {
            // Routing errors are logged and swallowed, so the closeRoot step below still runs.
            val errorMessage = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in clickEvaluter: ")
            )
            DebugLogger.errorLog("NudgeFloater", errorMessage.toString(),e)
        }
        // After routing, closeRoot == true dismisses the popup again without a button id; a null
        // closeRoot is treated as false.
        if(closeRoot == true){
           Log.d("NudgeFloater", "Closing root as per click handler")
            try {
               nudgeFloaterPopup.dismissPopup(nudgeFloaterPopup)
           }catch (e:Exception){
               val errorMessage = ExceptionFormatter.formatException(
                   e,
                   StringBuilder("Error closing popup: ")
               )
               DebugLogger.errorLog("NudgeFloater", errorMessage.toString(), e)
           }

        }

    }
    /**
     * Makes the overlay visible, grows the media to MATCH_PARENT, and turns on video controls only
     * when showExpandedVideoControls was true.
     */
    fun show(){
        container?.visibility = View.VISIBLE
        animateExpansion(true)
        if(mediaType == MediaType2.VIDEO && showExpandedControls ) playerView?.useController = true
    }
    /**
     * Reverses show(): hides the overlay, shrinks the media back to width x height and always
     * turns video controls off.
     */
    fun hide(){
        container?.visibility = View.GONE
        animateExpansion(false)
        if(mediaType == MediaType2.VIDEO){
            playerView?.useController = false
        }
    }

    private fun setupPlayer() {
        player = ExoPlayer.Builder(context).build()
        showExpandedControls = getJsonObject("props", rootdata)?.let { getBoolean("showExpandedVideoControls", it) } ?: false

        playerView = PlayerView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            useController = false // controls hidden by default
            player = this@NudgeFloaterView.player
            // Replace the default video surface with the custom TextureView
            val surfaceView = videoSurfaceView
            // Takes PlayerView's default surface out of its parent and puts textureView at index
            // 0, so it sits below the other children of the PlayerView.
            if (surfaceView != null) {
                (surfaceView.parent as ViewGroup).removeView(surfaceView)
            }
            addView(textureView,0)
            // Force ExoPlayer to render directly into it
            this@NudgeFloaterView.player?.setVideoTextureView(textureView)
        }
        // For video, objectFit is only logged; it does not change how the video is scaled.
        val scale = getJsonObject("props", rootdata)?.let { getString("objectFit", it) }
        DebugLogger.debugLog("NudgeFloater","Scale: $scale")
        addView(playerView)
        val mediaItem = MediaItem.fromUri(mediaUrl)
        player?.setMediaItem(mediaItem)
        // Playback starts as soon as preparation finishes and repeats the same item without end.
        player?.playWhenReady = true
        player?.repeatMode = ExoPlayer.REPEAT_MODE_ALL
        player?.prepare()
    }

    private fun loadImage() {
        DebugLogger.debugLog("NF","lOADING iMAGE")
        imageView = ImageView(context).apply {
            // The image starts at the collapsed size; objectFit "cover" gives CENTER_CROP, and any
            // other value or a missing one gives FIT_CENTER.
            layoutParams = FrameLayout.LayoutParams(this@NudgeFloaterView.width, this@NudgeFloaterView.height)
            val scale = getJsonObject("props", rootdata)?.let { getString("objectFit", it) }
            DebugLogger.debugLog("NudgeFloater","Scale: $scale")
            scaleType = if(scale == "cover"){
                ImageView.ScaleType.CENTER_CROP
            }else{
                ImageView.ScaleType.FIT_CENTER
            }
        }
       addView(imageView)

        val request = if(mediaUrl.contains(".gif",true)){
            Glide.with(context).asGif().load(mediaUrl)
        }else{
             Glide.with(context).load(mediaUrl)
        }
        request.into(imageView!!)


    }
    private fun setupContainer(){
        container = FrameLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }

        container?.setBackgroundColor(Color.TRANSPARENT)
        addView(container)
        // Generate embedded UI inside the container
        val fwiObject = getJsonObject("fwi", rootdata)
        val variantIndex = getInt("variant_index", rootdata)
        val variants = getJsonArray("variants", rootdata)
        val itemId = getString("id", completeJSON).toString()
        val varsObject = getJsonObject("vars", completeJSON)
        // When vars or s_title is missing, toString() on null produces the text "null", and the
        // same holds for the ids and name above.
        val s_title = varsObject?.let { getString("s_title", it) }.toString()
        val widgetId = getString("id", rootdata).toString()
        val widgetName = getString("name", rootdata).toString()
        // Picks variants[variant_index] only when the index is in range, e.g. index 1 with 3
        // variants; a null index, index 3 or missing variants gives an empty JSONObject.
        val mergedJson = if (variantIndex in 0 until (variants?.length() ?: 0))
            variants?.getJsonObjectAt(variantIndex!!)!!
        else
            // fallback for an out-of-range index
            JSONObject()

        // Without NudgeSessionData.context no widgets are generated and the container stays empty.
        if (NudgeSessionData.context != null && container != null) {
            // Every handler kind passes its element id as the buttonId argument of handleClick, so
            // clicks on any widget are tracked and routed the same way.
            KinesysUiBuilder().generateUi(
                uiComponents = mergedJson.toString(),
                context = NudgeSessionData.context!!,
                containerView = container!!,
                buttonClickHandler = { buttonId, clicktype, target,handleNudgeEndResult,closeRoot ->
                DebugLogger.debugLog(
                    "NudgeFloater",
                    "Button clicked: $buttonId, clicktype: $clicktype, target: $target"
                )

                handleClick(target,clicktype, buttonId,handleNudgeEndResult,closeRoot)


            },
            textClickHandler = { textId, clicktype, target,handleNudgeEndResult,closeRoot ->
                    // Handle text click
                    handleClick(target, clicktype, textId,handleNudgeEndResult,closeRoot)
                },
                imageClickHandler = { imageId, clicktype, target,handleNudgeEndResult,closeRoot ->

                DebugLogger.debugLog(
                    "NudgeFloater",
                    "image clicked: $imageId, clicktype: $clicktype, target: $target"
                )
                // Handle image click
                handleClick(target, clicktype, imageId,handleNudgeEndResult,closeRoot)
            },
                containerClickHandler = { containerId, clicktype, target,handleNudgeEndResult,closeRoot ->
                    // Handle container click
                    handleClick(target, clicktype, containerId,handleNudgeEndResult,closeRoot)
                },
                timerClickHandler = { id, clicktype, target,handleNudgeEndResult,closeRoot ->
                    // Handle highlight click
                    handleClick(target, clicktype, id,handleNudgeEndResult,closeRoot)
            },
                swipeClickHandler = { swipeId, clicktype, target,handleNudgeEndResult,closeRoot ->
                    // Handle highlight text click
                    handleClick(target, clicktype, swipeId,handleNudgeEndResult,closeRoot)
                },
                 customData = customData,
                templateData = fwiObject,
                rootJson = rootdata,
                _rootId = widgetId,
                _rootName = widgetName,
                _taskId = itemId,
                _taskName = s_title)
        }
        // Hidden by default; show_pb true overrides this so the overlay shows at once.
        container?.visibility = View.GONE

        if(showPB){
            container?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Linear interpolation of the media size; with start 300, end -1 (MATCH_PARENT) and
         * fraction 1 the result is exactly -1, so the final layout uses MATCH_PARENT.
         */
        private fun applyAnimatedSize(
            startW: Int,
            endW: Int,
            startH: Int,
            endH: Int,
            target: NudgeFloaterView,
            animation: ValueAnimator
        ) {
            val fraction: Float = animation.animatedFraction
            val width: Int = (startW + (endW - startW) * fraction).toInt()
            val height: Int = (startH + (endH - startH) * fraction).toInt()

            // Resizes only the view that matches the media type; the overlay container keeps its
            // MATCH_PARENT params.
            when (target.mediaType) {
                MediaType2.VIDEO -> {
                    target.playerView?.layoutParams = FrameLayout.LayoutParams(width, height)
                }
                MediaType2.IMAGE -> {
                    target.imageView?.layoutParams = FrameLayout.LayoutParams(width, height)
                }
            }
        }
    }
    /**
     * Expanding goes from width x height to MATCH_PARENT in both directions, and collapsing goes
     * the other way.
     */
    private fun animateExpansion(expand: Boolean) {
        // Expand width
        val from = if (expand) width else LinearLayout.LayoutParams.MATCH_PARENT
        val to = if (expand) LinearLayout.LayoutParams.MATCH_PARENT else width
        // Expand height
        val startH = if (expand) height else LinearLayout.LayoutParams.MATCH_PARENT
        val endH = if (expand) LinearLayout.LayoutParams.MATCH_PARENT else height

        val startW = from
        val endW = to
        val startHeight = startH
        val endHeight = endH
        // Refers to this view, not to the overlay field of the same name.
        val container = this // FrameLayout container
        android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
            // With zero duration the size jumps straight to its end value instead of animating.
            duration = 0
            addUpdateListener {
                applyAnimatedSize(startW, endW, startHeight, endHeight, container, this)
            }
            start()
        }
    }
    /**
     * Does nothing for images because only the video has a player.
     */
    fun mute() {
        if (mediaType == MediaType2.VIDEO) {
            player?.volume = 0f
            DebugLogger.debugLog("NudgeFloater", "Muted")
        }
    }

    fun unmute() {
        if (mediaType == MediaType2.VIDEO) {
            player?.volume = 1f
        }
    }

    fun play() {
        if (mediaType == MediaType2.VIDEO) {
            player?.play()
        }
    }

    /**
     * Stops and frees the player; after this the player cannot play again, and for images player
     * is null so nothing happens.
     */
    fun release() {
          player?.stop()
          player?.release()
    }
}
