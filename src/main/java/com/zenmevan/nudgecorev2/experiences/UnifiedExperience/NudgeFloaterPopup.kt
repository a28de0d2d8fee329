/*
 * Shows one floating media card, an image or a video, in a PopupWindow placed from the "props" of
 * rootData, with mute, expand and close buttons, optional dragging and an optional timed
 * auto-dismiss. The init block reads the props and resolves the asset URL and media type. It also
 * guards against showing the same display twice, then calls showPopup and registers the instance
 * for global nudge events. showPopup stacks the media view, a transparent drag layer and the
 * buttons in one clipped FrameLayout. dismissPopup reports the dismissal, clears the duplicate
 * guard, releases the media and drops the window, so every exit path (timer, close button, global
 * event, host destroy) ends there.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NudgeFloaterPopup(
    private var taskId: String,
    private val context: Context,
    private val rootData: JSONObject,
    private val customData: HashMap<String, String>,
    private val completeJSON: JSONObject
)   : NudgeGlobalCallback{

    /**
     * Every registered floater gets each global event, so one internal "NUDGE_DISMISS" action
     * closes all floaters that are currently listening, not just one.
     */
    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback) {

            DebugLogger.debugLog("jdoe","spotlight dismiss")
            if (event.action == "NUDGE_DISMISS") {
                dismissPopup(this)
            }
        }
    }

    internal var popupWindow: PopupWindow? = null
    private var floaterView: NudgeFloaterView? = null
    private var isMuted: Boolean = false
    private var isExpanded: Boolean = false
    private var expandButton: ImageView? = null
    private var mediaType: NudgeFloaterView.MediaType2 = NudgeFloaterView.MediaType2.IMAGE
    private var mediaUrl: String = ""
    private var width= 300
    private var height= 400
    /**
     * Only gates whether a detected drag actually moves the window. Taps are still told apart from
     * drags when this is false.
     */
    private var draggable = getJsonObject("props", rootData)?.let { getBoolean("draggableFloater", it) } ?: false
    /**
     * Scaled once at construction and shared by the initial clip, the collapse path of
     * toggleExpand and getCornerRadius, so all rounded outlines use the same radius.
     */
    private val cornerRadius = ScaleUtils.scaleWidth(
        getJsonObject("props", rootData)?.let { getInt("thumbnailRoundness", it) } ?: 0, context, false
    )
    private val clickHandler = getJsonObject("props", rootData)?.let { getJsonObject("onClicks", it) }
    /**
     * When false, the expand button starts GONE and is set GONE again on collapse, but a tap on
     * the card can still trigger it through callOnClick.
     */
    private var showExpandedButton = getJsonObject("props", rootData)?.let { getBoolean("showExpandedButton", it) } ?: false
    /**
     * When false, toggleMute hides the mute button after its first call, so the button is never
     * seen because showPopup clicks it once at startup.
     */
    private var showVideoControls = getJsonObject("props", rootData)?.let { getBoolean("showVideoControls", it) } ?: false


    init {
        // The timer only runs when "duration" is present, in seconds (e.g. 5 gives delay(5000)).
        // The dismiss itself is done on Main, and breakPath = true skips the experience tracker
        // for this timeout path.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            var duration = getJsonObject("props", rootData)?.let { getInt("duration", it) }
            if(duration != null) {
                delay(duration * 1000L)
                withContext(Dispatchers.Main) {
                    if (popupWindow != null) dismissPopup(this@NudgeFloaterPopup, breakPath = true)
                }
            }

        }
        DebugLogger.debugLog("NudgeFloaterPopup", "NudgeFloaterPopup "+rootData)

        val id = getString("id", rootData)
        if (id != null) {
            // The guard key is taskId joined to the display id (taskId "t1", id "f9" gives
            // "t1f9"). If the key is already present, nothing is shown and no listener is
            // registered, so a duplicate instance stays inert.
            if (!NudgeSessionData.floaterMap.containsKey(taskId + id)) {
                NudgeSessionData.Companion.floaterMap[taskId + id] = taskId + id
                // Unlike the getJsonObject helper, JSONObject.getJSONObject throws when "props" is
                // missing. The sizes come back as strings, so a non-numeric value throws
                // NumberFormatException and a missing one gives 0.
                var assetId = getString("asset", rootData.getJSONObject("props")) ?: ""
                width= getString("constWidth", rootData.getJSONObject("props"))?.toInt() ?: 0
                height= getString("constHeight", rootData.getJSONObject("props"))?.toInt() ?: 0

                // Sizes are scaled before showPopup, which uses them both for the window size and
                // for centring the card on its anchor.
                height = ScaleUtils.scaleHeight(height, context, false)
                width = ScaleUtils.scaleWidth(width, context, false)
                // The lookup uses the asset id without its query part, e.g. "clip.mp4?v=2" is
                // looked up as "clip.mp4". Without a "?" the whole id is used.
                var assetMap = FontRepository.getInstance()?.getUpdatedAssets(assetId.substringBefore("?"))
                if(assetMap != null){
                    DebugLogger.debugLog("Updated Assets1",assetMap.toString())
                    DebugLogger.debugLog("Updated Assets",getString("f", assetMap).toString())
                    // When updated assets exist, their "f" entry replaces the asset id, and a "t"
                    // value of "vid" forces video playback.
                    assetId = getString("f", assetMap).toString()
                    if(getString("t", assetMap) =="vid") {
                        mediaType = NudgeFloaterView.MediaType2.VIDEO
                        getString("tn", assetMap)
                    }
                }
                mediaUrl = AssetUrlBuilder.build(assetId)
                DebugLogger.debugLog("NudgeFloaterPopup", "mediaUrl: $mediaUrl")
                // Any non-empty asset whose URL holds no known image extension is played as video,
                // e.g. ".../clip.mp4" becomes VIDEO while ".../pic.PNG" stays IMAGE.
                if(!isImageUrl(mediaUrl) && assetId.isNotEmpty()){
                    mediaType = NudgeFloaterView.MediaType2.VIDEO
                }

                // Only a LifecycleOwner context gets automatic cleanup. Its onDestroy dismisses a
                // still-open window, and any exception from that is printed rather than
                // propagated.
                val lifecycleOwner = context as? LifecycleOwner
                lifecycleOwner?.lifecycle?.let { lifecycle ->
                    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        lifecycle.addObserver(object : DefaultLifecycleObserver {
                            override fun onDestroy(owner: LifecycleOwner) {
                                try {
                                    if (popupWindow != null) dismissPopup(this@NudgeFloaterPopup)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                super.onDestroy(owner)
                            }
                        })
                    }
                } ?: Log.w("Popup", "Context is not a LifecycleOwner. Cleanup will not be automatic.")


                showPopup()
                // Registered after the window exists, and unregistered by the dismiss listener
                // below.
                NudgeGlobalCallbackManager.registerListener(this@NudgeFloaterPopup)
            }
        }
        // popupWindow is only non-null here if showPopup ran above, so a guarded-out duplicate
        // gets no listener.
        popupWindow?.setOnDismissListener {
            NudgeGlobalCallbackManager.unregisterListener(this@NudgeFloaterPopup)
        }
    }

    private fun getCornerRadius(): Int {
        return cornerRadius
    }

    /**
     * The touch state lives in the closure, so each drag layer keeps its own start point and drag
     * flag between events.
     */
    private fun attachDragListener(layout: FrameLayout) {
        var initialTouchX = 0f
        var initialTouchY = 0f
        var initialPopupX = 0
        var initialPopupY = 0
        var isDragging = false

        DebugLogger.debugLog("NudgeFloaterPopup","setOnTouchListener with action")

        layout.setOnTouchListener { _, event ->
            DebugLogger.debugLog("NudgeFloaterPopup","setOnTouchListener with action "+event.action)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    DebugLogger.debugLog("NudgeFloaterPopup","ACTION_DOWN")
                    // Raw screen coordinates are paired with the window's on-screen position, so
                    // later moves can be computed as absolute offsets.
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    val location = IntArray(2)
                    popupWindow?.contentView?.getLocationOnScreen(location)
                    initialPopupX = location[0]
                    initialPopupY = location[1]
                    isDragging = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - initialTouchX
                    val deltaY = event.rawY - initialTouchY
                    // The squared distance must exceed 100, i.e. more than 10 px of movement. A
                    // move of (6, 8) gives 36 + 64 = 100 and stays a tap, while (8, 8) gives 128
                    // and becomes a drag.
                    if (!isDragging && (deltaX * deltaX + deltaY * deltaY) > 100) {
                        isDragging = true
                    }
                    if (isDragging&& draggable) {
                        // The new position is the start position plus the finger delta. It is
                        // passed with the current size so only the location changes.
                        popupWindow?.update(
                            (initialPopupX + deltaX).toInt(),
                            (initialPopupY + deltaY).toInt(),
                            popupWindow?.width ?: 0,
                            popupWindow?.height ?: 0
                        )
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    DebugLogger.debugLog("NudgeFloaterPopup","ACTION_UP")
                    // A release without a drag counts as a tap. Unless "show_pb" is true, it
                    // toggles the expand button, then forwards a synthetic down/up pair to the
                    // media view, because the drag layer above it consumes every touch.
                    if (!isDragging) {
                        DebugLogger.debugLog("NudgeFloaterPopup","ACTION_UP false, forwarding touch")
                        if(!(getJsonObject("props", rootData)?.let { getBoolean("show_pb", it) } == true))
                        try {
                            expandButton?.callOnClick()
                        } catch (e: Exception) {
                            val errorMessage = "Error in clickHandler: ${e.message}"
                            DebugLogger.errorLog("NudgeFloaterPopup", errorMessage, e)
                        }

                        // The down event reuses the gesture's downTime at the release position, so
                        // the media view sees one complete tap at the spot where the finger
                        // lifted.
                        val downEvent = MotionEvent.obtain(
                            event.downTime, event.downTime, MotionEvent.ACTION_DOWN, event.x, event.y, event.metaState
                        )
                        val upEvent = MotionEvent.obtain(event)

                        floaterView?.dispatchTouchEvent(downEvent)
                        floaterView?.dispatchTouchEvent(upEvent)

                        // Events from MotionEvent.obtain are pooled and must be recycled after
                        // dispatch.
                        downEvent.recycle()
                        upEvent.recycle()
                    } else{
                        DebugLogger.debugLog("NudgeFloaterPopup","ACTION_UP true (drag ended)")

                    }
                    true
                }
                else -> false
            }
        }


    }

    private fun showPopup() {
        // Background bubble
        val bubbleBackground = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x66000000)
        }

        // Get anchor coordinates
        val x = getString("x", rootData.getJSONObject("props"))?.toInt()?:0
        var y = getString("y", rootData.getJSONObject("props"))?.toInt()?:0

        y = ScaleUtils.scaleHeight(y, context, false)
        val x1 = ScaleUtils.scaleWidth(x, context, false) - width / 2
        val y1 = y - height / 2


        // The outline clip rounds the media and buttons together to cornerRadius.
        val layout = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.TRANSPARENT)
                cornerRadius = this@NudgeFloaterPopup.cornerRadius.toFloat()
            }
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, getCornerRadius().toFloat())
                }
            }
            clipToOutline = true
        }

        // The popup passes itself in, so the media view can call back into it.
        floaterView = NudgeFloaterView(context, mediaType, mediaUrl, width, height, rootData,customData,completeJSON, this)
        floaterView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Container for intercepting drags
        val dragContainer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.TRANSPARENT)
        }

        val muteBtn = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background = bubbleBackground

            val mute = FontRepository.getInstance()?.getAssetMap()?.let { getString("mute", it) } ?:""
            val unMute = FontRepository.getInstance()?.getAssetMap()?.let { getString("unmute", it) } ?:""

            Log.d("NudgeFloaterPopup", AssetUrlBuilder.build(mute))
            setOnClickListener { toggleMute(this,mute, unMute) }

        }

        //  Add video and mute button to the custom layout
        layout.addView(floaterView)
        dragContainer.visibility = View.VISIBLE
        layout.addView(dragContainer)
        // Button sizes and margins are raw pixels and, unlike the card size, are not scaled.
        val muteParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.START or Gravity.TOP
            marginStart = 10
            topMargin = 10
        }
        layout.addView(muteBtn, muteParams)



        expandButton = ImageView(context).apply {


            val mute = FontRepository.getInstance()?.getAssetMap()?.let { getString("expand", it) } ?:""


            scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(context)
                .load(AssetUrlBuilder.build(mute))
                .override(35, 35)
                .into(this)
            background = bubbleBackground
            // x1 and y1 are captured here, so collapsing always returns the window to its first
            // position, even after it was dragged.
            setOnClickListener {  toggleExpand(this,x1, y1, layout, dragContainer) }

            if(!showExpandedButton)
                visibility = View.GONE
        }


        val expandParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            marginEnd = 10
            bottomMargin = 10
        }
        layout.addView(expandButton, expandParams)




        // When "show_pb" is true, this button is hidden and taps on the card no longer trigger the
        // expand button either.
        val closeBtn = ImageView(context).apply {

            val close = FontRepository.getInstance()?.getAssetMap()?.let { getString("close", it) } ?:""

            DebugLogger.debugLog("NudgeFloaterPopup", AssetUrlBuilder.build(close))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(context)
                .load(AssetUrlBuilder.build(close))
                .override(25, 25)
                .into(this)
            background = bubbleBackground

            setOnClickListener { onCloseClicked(this) }
            if(getJsonObject("props", rootData)?.let { getBoolean("show_pb", it) } == true) {
                DebugLogger.debugLog("NudgeFloaterPopup","show_pb")
                visibility = View.GONE
            }
            else{
                Log.d("NudgeFloaterPopup","show_pb else")
            }

        }
        val closeParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.END or Gravity.FILL_VERTICAL
            marginEnd = 10
            topMargin = 10
        }
        layout.addView(closeBtn, closeParams)

        attachDragListener(dragContainer)

        // The first toggle flips isMuted from false to true, so playback always starts muted with
        // the "mute" icon loaded.
        muteBtn.callOnClick()

        floaterView?.play()

        CoroutineScope(Dispatchers.IO).launch {
            delay(1000)
            withContext(Dispatchers.Main) {
                layout.visibility = View.VISIBLE
            }
        }

        // The window is the same size as the card and does not take focus or outside touches, so
        // the screen behind stays usable.
        popupWindow = PopupWindow(layout, width, height, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false
        }

        // The context must be an Activity here, otherwise the cast throws. The offsets are
        // relative to its decor view with no gravity applied.
        popupWindow?.showAtLocation((context as Activity).window.decorView, Gravity.NO_GRAVITY, x1, y1)
    }

    /**
     * The icon shows the new state: "mute" when muted, "unmute" otherwise. The player's mute() or
     * unmute() is then called to match.
     */
    private fun toggleMute(view: ImageView, mute:String,unMute:String) {
        isMuted = !isMuted
        val mutes = if(!isMuted) unMute else mute
        val context = view.context

        Glide.with(context)
            .load(AssetUrlBuilder.build(mutes))
            .override(35,35)
            .fitCenter()
            .into(view)
        if (isMuted) {
            floaterView?.mute()
        } else {
            floaterView?.unmute()
        }

        if(!showVideoControls)
            view.visibility = View.GONE
    }

    private fun onCloseClicked(view: ImageView) {
        dismissPopup(this)
    }

    /**
     * The campaign and display fields come from the popup argument, while the window, media view
     * and guard key are this instance's. Every caller in this class passes this.
     */
    internal fun dismissPopup(popup: NudgeFloaterPopup, errorStr: String? = null, breakPath: Boolean = false) {
        DebugLogger.debugLog("NudgeFloaterPopup", "Dismiss floater")


        val eventObject = hashMapOf<String, Any>()
        eventObject["CAMPAIGN_ID"] = getString("id", popup.completeJSON).toString()
        eventObject["CAMPAIGN_NAME"] = getJsonObject("vars", popup.completeJSON)?.let { getString("s_title", it) }.toString()
        eventObject["DISPLAY_ID"] = getString("id", popup.rootData).toString()
        eventObject["DISPLAY_NAME"] = getString("name", popup.rootData).toString()
        eventObject["DISPLAY_TYPE"] = "FLOATER"
        // The dismiss event is always dispatched, while the tracker call is skipped for breakPath
        // (the timed auto-dismiss).
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, eventObject))
        if(!breakPath) ExperienceTracker.trackExperienceDismiss(popup.rootData.toString(),completeJSON.toString(), errorStr, null)
        // Removing the guard key lets the same display be shown again by a new instance.
        NudgeSessionData.Companion.floaterMap.remove(taskId + getString("id", popup.rootData))
        floaterView?.release()

        // Only a showing window is dismissed. Dismissing fires the listener set in init, which
        // unregisters this floater from global events, and any failure is logged instead of
        // thrown.
        if (popupWindow?.isShowing == true) {
            try {
                popupWindow?.dismiss()
            } catch (e: Exception) {
                val sanitizedMessage = e.message ?: "Unknown error"
                DebugLogger.errorLog("Popup dismiss failed", sanitizedMessage, e)
            }
        }

        // Always nullify to allow recreation
        popupWindow = null
        floaterView = null
    }
    /**
     * x and y are the collapsed window position, and width and height are the scaled card size
     * from init.
     */
    private fun toggleExpand(btn:ImageView,x: Int, y: Int, layout: FrameLayout, dragContainer: FrameLayout) {

        val context = btn.context
        val metrics = (context as Activity).resources.displayMetrics
        if (isExpanded) {
            // Collapse back
            popupWindow?.update(
                x,
                y,
                width,
                height
            )

            // Reapply original background and clip
            val roundedBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = this@NudgeFloaterPopup.cornerRadius.toFloat()
            }
            layout?.background = roundedBg
            layout?.outlineProvider = object : ViewOutlineProvider() {

                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, getCornerRadius().toFloat())
                }
            }

            layout?.visibility = View.VISIBLE
            btn?.clipToOutline = true
            btn?.visibility = if (showExpandedButton) View.VISIBLE else View.GONE
            dragContainer?.visibility = View.VISIBLE
            // hide() on the media view is paired with show() in the expand branch.
            floaterView?.hide()

            isExpanded = false
        } else {
            // Expand to full screen
            NudgeSessionData.Companion.isFullScreenVisible().postValue(true)

            val eventObject = hashMapOf<String, Any>()
            eventObject["CAMPAIGN_ID"] = getString("id", completeJSON).toString()
            eventObject["CAMPAIGN_NAME"] = getJsonObject("vars", completeJSON)?.let { getString("s_title", it) }.toString()
            eventObject["DISPLAY_ID"] = getString("id", rootData).toString()
            eventObject["DISPLAY_NAME"] = getString("name", rootData).toString()
            eventObject["DISPLAY_TYPE"] = "FLOATER"
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_EXPANDED.name, eventObject))

            // Full screen uses square corners, both in the background and in the outline clip.
            val rounded = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 0f
            }
            layout?.background = rounded
            layout?.outlineProvider = object : ViewOutlineProvider() {

                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 0f)
                }
            }
            btn?.clipToOutline = false

            btn?.visibility = View.INVISIBLE
            // The window fills the display from its top-left corner using the Activity's display
            // metrics.
            popupWindow?.update(
                0,
                0,
                metrics.widthPixels,
                metrics.heightPixels
            )
            // Hide drag container so fullscreen taps go to media
            dragContainer?.visibility = View.GONE
            floaterView?.show()

            isExpanded = true
        }
    }
    /**
     * This is a substring test, not a suffix test, so ".png" anywhere in the URL, including the
     * query, counts as an image.
     */
    private fun isImageUrl(url: String): Boolean {
        val imageExtensions = listOf(
            ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".avif", ".webp"
        )
        return imageExtensions.any { url.contains(it, ignoreCase = true) }
    }

}
