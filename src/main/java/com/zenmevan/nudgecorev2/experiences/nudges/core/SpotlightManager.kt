/*
 * Shows a spotlight nudge over an activity: a full-window overlay view dims everything except a
 * rounded cut-out around the target, a content popup holds a body that KinesysUiBuilder builds
 * from the nudge JSON, and an optional arrow popup sits on top. Construction reads three touch
 * flags from props and then, on Main, runs showSpotlight followed by loadArrowImage. The arrow
 * appears only after two things have happened: its popup has been built, and onPopupPositioned has
 * marked the content as placed. CTA clicks through handleClick, taps on the overlay, a
 * full-screen-visible signal and an internal NUDGE_DISMISS event all pass through the dismissed
 * flag, so teardown runs once. Opens and dismissals are dispatched as NudgeUICallback events, and
 * opens, dismissals and CTA clicks are each sent as a JSON record through
 * FontRepository.publishToFont.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

/**
 * Owns the overlay view, both popups and the arrow for one displayed spotlight. It registers
 * itself as a global listener in showSpotlight and unregisters when the overlay view is dismissed.
 * When targetRect is given, the highlight uses it as-is in screen coordinates instead of measuring
 * targetView.
 */
class SpotlightManager(
    internal val activity: Activity,
    internal val nudgeObject: JSONObject,
    internal val targetView: View,
    internal var targetRect: RectF? = null,
    private var isInteractive: Boolean = false
) : NudgeGlobalCallback{
    /**
     * Created in showSpotlight and added to the decor view; it stays null when that method returns
     * early for a null session context, which is why every use goes through ?.
     */
    private var spotlightView: SpotlightView? = null

    /**
     * Content popup rooted at tooltipLayout; it is assigned in showSpotlight even when the
     * activity state prevents showing it, so being initialized does not mean it is visible.
     */
    internal lateinit var popupWindow: PopupWindow
    /**
     * Secondary popup supplied through setSecondaryPopupWindow; it may never be set, so every
     * dismissal path checks isInitialized before touching it.
     */
    private lateinit var popupWindow1: PopupWindow
    /**
     * The arrow popup, shown once the content popup has been placed (onPopupPositioned).
     */
    private var arrowPopup: SpotlightPopupCoroutine? = null
    /**
     * Set by onPopupPositioned; showArrow needs both this flag and a built arrowPopup before it
     * shows anything.
     */
    private var contentPlaced = false
    /**
     * These initial values are replaced in init, where a missing props object or key yields false.
     */
    private var dismissOutside: Boolean? = true
    private var interactiveTarget: Boolean? = false
    private var dismissTarget: Boolean? = false
    /**
     * Guards every teardown path so the overlay is dismissed and removed once; showArrow also
     * checks it, so an arrow finished after dismissal is never shown.
     */
    private var dismissed: Boolean = false

    init {
        AnimationUtils.loadAnimation(activity, R.anim.popout_animation)
        // showSpotlight reads visibilityObserver and attachListener, which are declared below this
        // block and so are initialized after it; this relies on launch dispatching the body to run
        // after construction finishes rather than running it inline.
        CoroutineScope(Dispatchers.Main).launch {
            showSpotlight()
            loadArrowImage()
        }
        // With the false fallback, by default outside taps do not dismiss, and the target area
        // neither passes touches through nor dismisses on its own.
        dismissOutside = getJsonObject("props", nudgeObject)?.let { getBoolean("dismissOutside", it) } ?: false
        interactiveTarget = getJsonObject("props", nudgeObject)?.let { getBoolean("interactiveTarget", it) } ?: false
        dismissTarget = getJsonObject("props", nudgeObject)?.let { getBoolean("dismissTarget", it) } ?: false

    }

    companion object {
        /**
         * Returns the job so callers can cancel the load. When imageView is null the coroutine
         * returns without loading.
         */
        fun loadImageAsync(width: Int, height: Int, imageView: ImageView?, src: String): Job {
            // Each call creates its own CoroutineScope, so the returned Job is the only handle a
            // caller has to cancel the load.
            return CoroutineScope(Dispatchers.IO).launch {
                NudgeImageLoader(
                    width = width,
                    height = height,
                    imageView = imageView ?: return@launch,
                    imageUrl = src
                )
            }
        }

    }
    /**
     * Registered with observeForever in showSpotlight; a true value dismisses the spotlight by
     * triggering the overlay's click listener, the same path as an outside tap.
     */
    private val visibilityObserver = Observer<Boolean> { visible ->
        if (visible) {
            spotlightView?.callOnClick()
        }
    }

    /**
     * Added to targetView in showSpotlight and removed in SpotlightView.dismiss through
     * getAttachListener; both calls must use this same instance for the removal to take effect.
     */
    private val attachListener = DetachWatcher(this)

    /**
     * Receives every click callback from the built content, with rootLayout being the decor view.
     * Each known click type first records its tracking and then, if not yet dismissed, dismisses
     * and removes the overlay and dismisses both popups. An unknown click type does nothing, and
     * any exception is logged rather than thrown.
     */
    fun handleClick(clicktype: String, buttonId: String, target:String, rootLayout: ViewGroup) {
        try {

            when(clicktype)
            {
                "CLOSE"->
                {
                    // CLOSE reports the dismissal before the dismissed check, so a repeated CLOSE
                    // still sends a dismiss record even though teardown is skipped.
                    trackDismiss(nudgeObject.toString(), buttonId)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView?.dismiss()
                        // rootLayout is the decor view passed from showSpotlight, the same parent
                        // the overlay was added to.
                        spotlightView?.let { rootLayout.removeView(it) }
                        // popupWindow1 is only checked inside this branch, so it is left alone
                        // when popupWindow was never assigned.
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "SpotlightManager",
                                    "Error dismissing popup window: ${e.message}",
                                    e,
                                    SentinelCategory.ApiValidation,
                                    SentinelSubCategory.TRACK
                                )
                            }
                            // A secondary popup that was never set is skipped here, because
                            // reading an uninitialized lateinit property would throw.
                            if (::popupWindow1.isInitialized) {
                                try {
                                    popupWindow1.dismiss()
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window1: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            }
                        }
                    }
                }
                "NEXT_NUDGE"->{
                    trackCtaClick(buttonId)
                    // Advances only when the current nudge is not the last: with 3 nudges, index 0
                    // or 1 dispatches NEXT_NUDGE, while index 2 skips the dispatch, but the
                    // spotlight is torn down in both cases.
                    if (NudgeFlowManager.nudgeStore.getNudgeIndex() != NudgeFlowManager.nudgeStore.getNudgeList().size - 1) {
                        DebugLogger.debugLog("here", "Button Clicked")
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback("NEXT_NUDGE", null))
                    }
                    if (!dismissed) {
                        dismissed = true
                        spotlightView?.dismiss()
                        spotlightView?.let { rootLayout.removeView(it) }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "SpotlightManager",
                                    "Error dismissing popup window: ${e.message}",
                                    e,
                                    SentinelCategory.ApiValidation,
                                    SentinelSubCategory.TRACK
                                )
                            }
                            if (::popupWindow1.isInitialized) {
                                try {
                                    popupWindow1.dismiss()
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window1: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            }
                        }
                    }
                }
                "EVENT"->{
                    trackCtaClick(buttonId)
                    NudgeActions.trackEvent(target)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView?.dismiss()
                        spotlightView?.let { rootLayout.removeView(it) }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "SpotlightManager",
                                    "Error dismissing popup window: ${e.message}",
                                    e,
                                    SentinelCategory.ApiValidation,
                                    SentinelSubCategory.TRACK
                                )
                            }
                            if (::popupWindow1.isInitialized) {
                                try {
                                    popupWindow1.dismiss()
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window1: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            }
                        }
                    }
                }
                "DEEP_LINK","EXTERNAL_URL"->{
                    trackCtaClick(buttonId)
                    DebugLogger.debugLog("urlalex", target)
                    // clicktype is passed through so openUrl receives which of the two kinds was
                    // clicked.
                    NudgeActions.openUrl(target,clicktype)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView?.dismiss()
                        spotlightView?.let { rootLayout.removeView(it) }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "SpotlightManager",
                                    "Error dismissing popup window: ${e.message}",
                                    e,
                                    SentinelCategory.ApiValidation,
                                    SentinelSubCategory.TRACK
                                )
                            }
                            if (::popupWindow1.isInitialized) {
                                try {
                                    popupWindow1.dismiss()
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window1: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            }
                        }
                    }
                }
                "CB"->{
                    // CB only records the CTA click and tears down; no other action is taken here.
                    trackCtaClick(buttonId)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView?.dismiss()
                        spotlightView?.let { rootLayout.removeView(it) }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "SpotlightManager",
                                    "Error dismissing popup window: ${e.message}",
                                    e,
                                    SentinelCategory.ApiValidation,
                                    SentinelSubCategory.TRACK
                                )
                            }
                            if (::popupWindow1.isInitialized) {
                                try {
                                    popupWindow1.dismiss()
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window1: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // trackCtaClick is declared to throw JSONException; that and any other failure in a
            // branch land here, and the rest of that branch's steps are skipped.
            e.printStackTrace()
            DebugLogger.errorLog(
                "SpotlightManager",
                "Error in clickHandler: ${e.message}",
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }
    }

    /**
     * Builds and attaches the overlay, reports the open, builds the content popup and shows it. It
     * does nothing when the session context is null. The order of steps matters: the overlay is
     * attached before the content popup so that touches outside the popup reach it, and
     * popupWindow is assigned before the launched coroutine runs, so the builder callbacks can see
     * it.
     */
    fun showSpotlight() {
        if (NudgeSessionData.context == null) {
            return
        } else {
            // Reset to false in SpotlightView.dismiss.
            NudgeSessionData.inAppNudgesFlow = true
            // observeForever has no lifecycle owner, so the observer stays registered until
            // SpotlightView.dismiss removes it.
            NudgeSessionData.isFullScreenVisible().observeForever(visibilityObserver)

                DebugLogger.debugLog("PopUp View", "Create Spotlight Called")

                NudgeSessionData.context?.let { safeContext ->
                    spotlightView = SpotlightView(safeContext) {
                        spotlightView?.post { spotlightView?.callOnClick() }
                    }.apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Measures the target now, before the overlay is attached; a target with
                        // zero width and height yields an empty highlight, so the whole window is
                        // dimmed with no cut-out.
                        setTargetView(targetView)
                    }
                    // Add spotlightView to the activity's decor view
                    (activity.window?.decorView as? ViewGroup)?.addView(spotlightView)
                    // As the last child added to the decor view, the overlay draws above the
                    // activity content and gets touches before it.
                    targetView.addOnAttachStateChangeListener(attachListener)

                    // Lets onEvent receive NUDGE_DISMISS; unregistered in SpotlightView.dismiss.
                    NudgeGlobalCallbackManager.registerListener(this)
                    // Overlay taps, the visibility observer and onEvent all dismiss through this
                    // listener, and they reach it only through callOnClick, because onTouchEvent
                    // never calls super.
                    spotlightView?.setOnClickListener {
                        if (!dismissed) {
                            dismissed = true
                            Log.d("Spotlight", "Spotlight clicked")
                            // A null widget id makes trackDismiss fall back to the nudge's own id.
                            trackDismiss(nudgeObject.toString(), null)
                            DebugLogger.debugLog("dismissed", "sp outSide Clicked")
                            spotlightView?.dismiss()
                            val decorView = activity.window?.decorView as? ViewGroup
                            // Removal happens only while the decor view is still the parent.
                            if (spotlightView?.parent == decorView) {
                                Log.d("Spotlight", "Removing spotlight view from decorView")
                                spotlightView?.let { decorView?.removeView(it) }
                            }
                            if (isPopupShowing()) {
                                try {
                                    if (popupWindow.isShowing) {
                                        popupWindow.dismiss()
                                    } else {
                                        // Retry shortly in case the popup is not showing yet
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // The retry is a single check after 50 ms; if the
                                            // popup is still not showing then, nothing more is
                                            // done.
                                            delay(50)
                                            if (popupWindow.isShowing) {
                                                popupWindow.dismiss()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "SpotlightManager",
                                        "Error dismissing popup window: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                                if (::popupWindow1.isInitialized) {
                                    try {
                                        if (popupWindow1.isShowing) {
                                            popupWindow1.dismiss()
                                        } else {
                                            CoroutineScope(Dispatchers.Main).launch {
                                                delay(50)
                                                if (popupWindow1.isShowing) {
                                                    popupWindow1.dismiss()
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    // The secondary popup may still be attached later; check again after a delay
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // The 750 ms wait and the isInitialized check run on IO;
                                        // the dismiss calls themselves are moved back to Main.
                                        delay(750)
                                        if (::popupWindow1.isInitialized) {
                                            try {
                                                if (popupWindow1.isShowing) {
                                                    CoroutineScope(Dispatchers.Main).launch {
                                                        popupWindow1.dismiss()
                                                    }
                                                } else {
                                                    CoroutineScope(Dispatchers.Main).launch {
                                                        delay(50)
                                                        if (popupWindow1.isShowing) {
                                                            popupWindow1.dismiss()
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // tooltipLayout is the popup's root view, and sublayout holds the built
                    // content; both go to PopupViewAttacher.
                    val tooltipLayout = LinearLayout(NudgeSessionData.context)
                    tooltipLayout.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    val sublayout = LinearLayout(NudgeSessionData.context)
                    sublayout.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Any orientation other than exactly "vertical", including a missing one,
                    // gives a horizontal row.
                    if (getJsonObject("props", nudgeObject)?.let { getString("orientation", it) } == "vertical") {
                        sublayout.orientation = LinearLayout.VERTICAL
                    } else {
                        sublayout.orientation = LinearLayout.HORIZONTAL
                    }
                    // Each side comes from props.padding, with 0 when missing. Left and right are
                    // scaled by the width scale, and top and bottom by the height scale. For
                    // example, left 16 with nudgeswidthScale 1.5 becomes 24 px.
                    val ps = getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                        ?.let { getInt("left", it) } ?: 0
                    val s = (ps * NudgeSessionData.nudgeswidthScale).toInt()
                    val pt =
                        getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }?.let { getInt("top", it) }
                            ?: 0
                    val t = (pt * NudgeSessionData.nudgesheightScale).toInt()
                    val pr = getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                        ?.let { getInt("right", it) } ?: 0
                    val r = (pr * NudgeSessionData.nudgeswidthScale).toInt()
                    val pb = getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                        ?.let { getInt("bottom", it) } ?: 0
                    val be = (pb * NudgeSessionData.nudgesheightScale).toInt()
                    // The four values are passed to padding by position and read back by field
                    // name, so the argument order here must match the order of padding's
                    // parameters.
                    val paddingValues = padding(t, be, s, r)
                    sublayout.setPadding(paddingValues.left, paddingValues.top, paddingValues.right, paddingValues.bottom)
                    val borderDrawable = GradientDrawable()
                    borderDrawable.shape = GradientDrawable.RECTANGLE // Set the shape
                    // roundness is used as raw pixels with no scale factor, unlike targetRoundness
                    // in onDraw.
                    val cr = getJsonObject("props", nudgeObject)?.let { getInt("roundness", it) } ?: 0
                    borderDrawable.cornerRadius = cr.toFloat() // Set corner radius for rounded corners
                    val bg = getJsonObject("props", nudgeObject)?.let { getInt("bgOpacity", it) } ?: 0
                    DebugLogger.debugLog("Spotlight", "object $nudgeObject")
                    val bgs = getJsonObject("props", nudgeObject)?.let { getString("bgColor", it) } ?: "#ffffff"

                    // Maps a 0 to 100 percentage to a 0 to 255 alpha with integer division:
                    // bgOpacity 80 gives 80*255/100 = 204, and a missing bgOpacity gives 0, which
                    // is a fully transparent background.
                    val a = bg * 255 / 100
                    val c: Int = ColorParser.parseColor(bgs)
                    borderDrawable.setColor(
                        Color.argb(
                            a,
                            Color.red(c),
                            Color.green(c),
                            Color.blue(c)
                        )
                    ) // Set the background color with the configured opacity

                    sublayout.background = borderDrawable // Set the border drawable
                    // Carries the same CAMPAIGN and DISPLAY fields that trackDismiss sends, but
                    // under NUDGE_EXPERIENCE_OPEN.
                    val eventData = HashMap<String, Any>()
                    eventData["CAMPAIGN_ID"] = NudgeFlowManager.nudgeStore.getFlowId()
                    eventData["CAMPAIGN_NAME"] = NudgeFlowManager.nudgeStore.getScreenTitle()
                    eventData["DISPLAY_ID"] = getString("id", nudgeObject) ?: ""
                    eventData["DISPLAY_NAME"] =
                        getJsonObject("props", nudgeObject)?.let { getString("name", it) } ?: ""
                    eventData["DISPLAY_TYPE"] = "SPOTLIGHT"
                    NudgeGlobalCallbackManager.dispatchEvent(
                        NudgeUICallback(
                            NCM.NUDGE_EXPERIENCE_OPEN.name,
                            eventData
                        )
                    )
                    // The opened record has the same shape as the dismiss and CTA records: root_id
                    // and component_id both hold the root nudge, variant_id is present only when
                    // non-null, answers is empty, and action is OPENED.
                    val jsonArray = JSONArray()
                    val httpParams1: MutableMap<String, Any?> = HashMap()
                    httpParams1["root_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
                    httpParams1["component_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
                    // A missing "id" is sent as an empty widget_id, as in trackDismiss.
                    httpParams1["widget_id"] = getString("id", nudgeObject) ?: ""
                    if (NudgeFlowManager.nudgeStore.getVariantId() != null) httpParams1["variant_id"] = NudgeFlowManager.nudgeStore.getVariantId()!!
                    val ansArray = JSONArray()
                    httpParams1["answers"] = ansArray
                    httpParams1["action"] = ACTIONS.OPENED.value
                    val jsonObject1 = JSONObject()
                    // No value put above is a List (answers is a JSONArray), so each goes straight
                    // through put.
                    for ((key, value) in httpParams1) {
                        if (value is List<*>) {
                            val a = JSONArray(value)
                            jsonObject1.put(key, a)
                        } else {
                            jsonObject1.put(key, value)
                        }
                    }
                    jsonArray.put(jsonObject1)

                    // Nothing is sent when FontRepository.getInstance() returns null.
                    FontRepository.getInstance()?.publishToFont(NudgeFlowManager.nudgeStore.getFlowId(),jsonArray, NullResultListener())

                    // A shared holder rather than a plain array, so PopupViewAttacher sees the
                    // coordinates that the posted runnable writes in later.
                    val loc = Ref.ObjectRef<IntArray>().apply { element = IntArray(2) }

                    CoroutineScope(Dispatchers.Main).launch {
                        // Posted to run after the current work on the main thread, so loc is still
                        // unfilled while KinesysUiBuilder.update runs below and is filled only
                        // afterwards.
                        targetView.post {
                            targetView.getLocationOnScreen(loc.element)
                        }
                        val rootLayout = activity.window?.decorView as ViewGroup

                        if (NudgeSessionData.context != null) {
                            // Builds the nudge content into sublayout. Every click, input, image,
                            // container, id and multi-event callback goes to handleClick with the
                            // decor view, so each one dismisses through the same guarded teardown.
                            KinesysUiBuilder().update(
                                kinesysUi = sublayout,
                                rootLayout = rootLayout,
                                tileLayout = null,
                                jsonString = nudgeObject.toString(),
                                context = NudgeSessionData.context!!,
                                theme = NudgeFlowManager.nudgeStore.getFlowData(),
                                sdkScaleFactor = NudgeFlowManager.nudgeStore.getSdkScaleFactor(),
                                nudgeBid = NudgeFlowManager.nudgeStore.getScreenTitle(),
                                nudgeId = NudgeFlowManager.nudgeStore.getFlowId(),
                                rootId = NudgeFlowManager.nudgeStore.getRootNudge(),
                                componentId = NudgeFlowManager.nudgeStore.getRootNudge(),
                                clickTracking = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                                popupAttacher = {text, imageView, imageURL, imageFlag, side ->
                                    PopupViewAttacher(tooltipLayout,loc,this@SpotlightManager,sublayout)
                                },
                                inputTracking = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                                imageClickTracking = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                                containerClickTracking = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                                idClickTracking = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                                onMultiEventFlow = { clickType, buttonId, target ->
                                    handleClick(clickType, buttonId, target, rootLayout)
                                },
                            )

                            DebugLogger.debugLog(
                                "PopUp View",
                                "101 ${sublayout.width} ${sublayout.height}"
                            )
                        }
                    }

                        // Runs right after the coroutine is launched and before it runs, so
                        // popupWindow is already assigned when the builder and PopupViewAttacher
                        // run.
                        popupWindow = PopupWindow(
                            tooltipLayout,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            tooltipLayout.visibility = View.INVISIBLE  // Start with an invisible state
                            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            // Being neither outside-touchable nor focusable, the popup lets
                            // touches outside its own window fall through to the overlay beneath
                            // it.
                            isOutsideTouchable = false
                            isFocusable = false

                            if (!activity.isFinishing && !activity.isDestroyed && targetView.isAttachedToWindow) {
                                try {
                                    Log.d("Tooltip", "show at location() Called")
                                    // Shown at the window origin while its content is invisible;
                                    // nothing in this method moves the popup or makes its content
                                    // visible.
                                    showAtLocation(
                                        targetView,
                                        Gravity.NO_GRAVITY,
                                        0,
                                        0
                                    )
                                } catch (e: WindowManager.BadTokenException) {
                                    // Only BadTokenException is caught here; in that case
                                    // popupWindow stays assigned but not showing.
                                    DebugLogger.logWithSentinel(
                                        "Spotlight",
                                        "PopupWindow show failed: ${e.message}"
                                    )
                                }
                            } else {
                                DebugLogger.debugLog(
                                    "SpotlightManager",
                                    "show at location() Activity is not in a valid state to show popup window"
                                )
                            }
                        }

                }
        }
    }

    /**
     * Dispatches NUDGE_EXPERIENCE_DISMISS and sends a DISMISSED record. The widget id is the given
     * one when present; otherwise it is the nudge's "id", or an empty string when that is missing.
     * For example, trackDismiss(json, "btn1") sends widget_id "btn1", while trackDismiss(json,
     * null) sends the nudge's id.
     */
    fun trackDismiss(nudgeJson: String, widgetId: String?) {
        val eventData = HashMap<String, Any>()
        eventData["CAMPAIGN_ID"] = NudgeFlowManager.nudgeStore.getFlowId()
        eventData["CAMPAIGN_NAME"] = NudgeFlowManager.nudgeStore.getScreenTitle()
        // nudgeJson is parsed again for each field; every caller in this class passes
        // nudgeObject.toString().
        eventData["DISPLAY_ID"] = getString("id", JSONObject(nudgeJson)) ?: ""
        eventData["DISPLAY_NAME"] =
            getJsonObject("props", JSONObject(nudgeJson))?.let { getString("name", it) } ?: ""
        eventData["DISPLAY_TYPE"] = "SPOTLIGHT"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_EXPERIENCE_DISMISS.name,
                eventData
            )
        )
        val jsonArray = JSONArray()
        val httpParams: MutableMap<String, Any?> = HashMap()
        httpParams["root_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
        httpParams["component_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
        if (NudgeFlowManager.nudgeStore.getVariantId() != null) httpParams["variant_id"] = NudgeFlowManager.nudgeStore.getVariantId()!!
        if (widgetId != null) {
            httpParams["widget_id"] = widgetId
        } else {
            httpParams["widget_id"] = getString("id", JSONObject(nudgeJson)) ?: ""
        }
        httpParams["answers"] = JSONArray()
        httpParams["action"] = ACTIONS.DISMISSED.value
        val jsonObject = JSONObject()
        for ((key, value) in httpParams) {
            if (value is List<*>) {
                jsonObject.put(key, JSONArray(value))
            } else {
                jsonObject.put(key, value)
            }
        }
        jsonArray.put(jsonObject)
        FontRepository.getInstance()?.publishToFont(
            NudgeFlowManager.nudgeStore.getFlowId(),
            jsonArray,
            object : ResponseCallback {
                // Both outcomes are ignored; the dismissal has already been applied locally.
                override fun onFailure(error: String) {
                }

                override fun onSuccess(response: String?) {
                }
            }
        )
    }

    @Throws(JSONException::class)
    fun trackCtaClick(widgetId: String) {
        val jsonArray = JSONArray()
        val httpParams: MutableMap<String, Any?> = HashMap()
        httpParams["root_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
        httpParams["component_id"] = NudgeFlowManager.nudgeStore.getRootNudge()
        if (NudgeFlowManager.nudgeStore.getVariantId() != null) httpParams["variant_id"] = NudgeFlowManager.nudgeStore.getVariantId()!!
        httpParams["widget_id"] = widgetId
        httpParams["answers"] = JSONArray()
        httpParams["action"] = ACTIONS.CTA_CLICKED.value
        val jsonObject = JSONObject()
        for ((key, value) in httpParams) {
            if (value is List<*>) {
                jsonObject.put(key, JSONArray(value))
            } else {
                jsonObject.put(key, value)
            }
        }
        jsonArray.put(jsonObject)
        FontRepository.getInstance()?.publishToFont(NudgeFlowManager.nudgeStore.getFlowId(), jsonArray, EmptyResponseCallback())
    }

    /**
     * Reads the two hex digits at each of positions 1, 3 and 5, so it expects "#RRGGBB": "#1A2B3C"
     * gives (26, 43, 60). Strings shorter than 7 characters throw StringIndexOutOfBoundsException,
     * and non-hex digits throw NumberFormatException.
     */
    fun parseHexColor(hexColor: String): Triple<Int, Int, Int> {
        val red = Integer.parseInt(hexColor.substring(1, 3), 16)
        val green = Integer.parseInt(hexColor.substring(3, 5), 16)
        val blue = Integer.parseInt(hexColor.substring(5, 7), 16)
        return Triple(red, green, blue)
    }

    /**
     * Builds the arrow popup from props.spotlightArrowAsset and hands it to showArrow. It does
     * nothing when the session context is null or the asset key is missing, and load failures are
     * logged.
     */
    fun loadArrowImage() {
        if(NudgeSessionData.context == null) {
            return
        }
            // Both dimensions use nudgeswidthScale, so the aspect ratio is kept: 40 by 20 with
            // scale 1.5 gives 60 by 30.
            val width =
                (((getJsonObject("props", nudgeObject)?.let { getInt("spotlightArrowWidth", it) }
                    ?: 0)) * NudgeSessionData.nudgeswidthScale).toInt()
            val height =
                (((getJsonObject("props", nudgeObject)?.let { getInt("spotlightArrowHeight", it) }
                    ?: 0)) * NudgeSessionData.nudgeswidthScale).toInt()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A missing asset ends here with arrowPopup left null, so showArrow never
                    // shows an arrow for this spotlight.
                    val asset = getJsonObject("props", nudgeObject)?.let { getString("spotlightArrowAsset", it) } ?: return@launch
                    val src = "${NudgeSessionData.baseAssetUrl}" + asset
                    // The arrow popup is built on Main because views must be constructed on the UI
                    // thread; the load itself then runs on IO inside loadImageAsync.
                    CoroutineScope(Dispatchers.Main).launch {
                        arrowPopup = SpotlightPopupCoroutine(
                            Ref.IntRef().apply { element = width },
                            Ref.IntRef().apply { element = height },
                            this@SpotlightManager,
                            src
                        )
                        // Covers the case where onPopupPositioned ran before the arrow popup
                        // existed; if it has not run yet, its own call to showArrow shows the
                        // arrow later.
                        showArrow()
                    }

                } catch (e: Exception) {
                    DebugLogger.errorLog(
                        "SpotlightManager",
                        "Error loading image: ${e.message}",
                        e,
                        SentinelCategory.ApiValidation,
                        SentinelSubCategory.TRACK
                    )
                    e.printStackTrace()
                }
            }

    }




    /**
     * Full-window overlay that dims everything except a rounded cut-out around the target and
     * decides, per touch, whether to dismiss and whether the touch reaches the content underneath.
     */
    private inner class SpotlightView(
        context: Context, val dismissFunction: () -> Unit
    ) : View(context) {

        /**
         * Screen-space bounds of the cut-out; it is null before setTargetView and after dismiss,
         * and onDraw draws nothing while it is null.
         */
        private var highlightRect: RectF? = null
        /**
         * Reused for every draw; only its color changes.
         */
        private val overlayPaint = Paint()

        init {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 50f
                textAlign = Paint.Align.CENTER
            }
            Path()
            CoroutineScope(Dispatchers.Main).launch {
            }
        }


        /**
         * Sets highlightRect either from the target's current screen position and size or, when
         * targetRect is set, from that rect. It is read once, so the highlight does not follow the
         * target if it moves later.
         */
        fun setTargetView(targetView: View) {
            if (targetRect == null) {
                Log.d("Spotlight","Without Custom Rect")
                val locationOnScreen = IntArray(2)
                targetView.getLocationOnScreen(locationOnScreen)
                val targetX = locationOnScreen[0]
                val targetY = locationOnScreen[1]
                Log.d("checking", "location ${locationOnScreen[0]},${locationOnScreen[1]}")

                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                val actionBarHeight = if (activity.actionBar != null) activity.actionBar?.height!! else 0
                Log.d("Spotlight", "action bar height: $actionBarHeight")
                // Screen coordinates are used directly as this view's coordinates, which line up
                // when the decor view starts at the screen origin.
                highlightRect =
                    RectF(
                        targetX.toFloat(),
                        targetY.toFloat(),
                        (targetX + targetView.width).toFloat(),
                        (targetY + targetView.height).toFloat()
                    )
            } else {
                val locationOnScreen = IntArray(2)
                 targetView.getLocationOnScreen(locationOnScreen)
                val targetX = targetRect!!.left
                val targetY = targetRect!!.top


                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                DebugLogger.debugLog("Custom Rect", targetY.toString())
                val actionBarHeight = if (activity.actionBar != null) activity.actionBar?.height!! else 0
                DebugLogger.debugLog("Custom Rect", targetY.toString())
                val targetHeight = if(NudgeSessionData.platformEnum==PLATFORM.FLUTTER.ordinal || isInteractive)targetRect!!.bottom else targetRect!!.bottom
                // The custom rect is copied as given, with no offset applied.
                highlightRect =
                    RectF(
                        targetX,
                        targetY,
                        targetRect!!.right,
                        targetHeight
                    )
                DebugLogger.debugLog("Spotlight", "With Custom Rect $highlightRect")


            }
        }

        /**
         * Undoes the registrations made in showSpotlight (observer, flow flag, attach listener and
         * global listener) and clears the highlight; removing the view from its parent is left to
         * the caller.
         */
        fun dismiss() {
            NudgeSessionData.isFullScreenVisible().removeObserver(visibilityObserver)
            NudgeSessionData.inAppNudgesFlow = false
            highlightRect = null
            // Uses the same listener instance that showSpotlight added, which the removal needs in
            // order to match.
            targetView.removeOnAttachStateChangeListener(getAttachListener())
            NudgeGlobalCallbackManager.unregisterListener(this@SpotlightManager)
            // Redraws with highlightRect null, so the overlay paints nothing even if the view
            // stays attached.
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Cut out the target view with rounded corners
            val opacity = getJsonObject("props", nudgeObject)?.let { getInt("overlayOpacity", it) } ?: 0
            val opacityH = opacity * 255 / 100

            val colorHex = getJsonObject("props", nudgeObject)?.let { getString("overlayColor", it) } ?: "#ffffff"
            // overlayColor is read with the same parser as bgColor; only its RGB is used.
            val (red, green, blue) = ColorParser.parseColor(colorHex).let { Triple(Color.red(it), Color.green(it), Color.blue(it)) }
            val borderRadius = getJsonObject("props", nudgeObject)?.let { getInt("targetRoundness", it) } ?: 0
            DebugLogger.debugLog("targetRoundness", borderRadius.toString())
            highlightRect?.let {
                Log.d("checking", "With Custom Rect1 $it")
                // targetRoundness goes through ScaleUtils.scaleWidth before use, and all four
                // corners get the same radius.
                val cornerRadius = ScaleUtils.scaleWidth(borderRadius, context, false)
                val path = Path().apply {
                    addRoundRect(
                        RectF(it),
                        floatArrayOf(
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat(),
                            cornerRadius.toFloat()
                        ),
                        Path.Direction.CW
                    )
                }
                canvas.save()
                // DIFFERENCE keeps only the area outside the rounded rect, so the paint fills the
                // window except the cut-out; save and restore stop the clip from affecting later
                // drawing.
                canvas.clipPath(path, Region.Op.DIFFERENCE)
                val hex = Color.argb(opacityH, red, green, blue)
                overlayPaint.color = hex
                canvas.drawPaint(overlayPaint)
                canvas.restore()
            }
        }

        /**
         * Inside the cut-out, dismissTarget dismisses on its own, while dismissOutside dismisses
         * only when interactiveTarget is false. The touch passes through only when
         * interactiveTarget is true. Outside the cut-out, dismissOutside dismisses, and every
         * event is consumed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            Log.d("Spotlight", "Calling On Click ${event.x}, ${event.y}")
            // Coordinates are truncated to whole pixels before the hit test.
            if (highlightRect?.contains(event.x.toInt().toFloat(), event.y.toInt().toFloat()) == true) {
                Log.d("Spotlight", "Calling On Click")
                // The touch is within the highlighted area
                if (getDismissTarget() == true) {
                    Log.d("Spotlight", "Calling On Click1")
                    // dismissFunction only posts a click, and it runs for every event of a gesture
                    // the view keeps receiving; the dismissed flag makes all but the first a
                    // no-op.
                    dismissFunction()
                }else{
                    // Example: dismissOutside true and interactiveTarget false, so a tap on the
                    // target dismisses; with interactiveTarget true it does not dismiss, and
                    // returning false on the down event hands the gesture to the views beneath.
                    if(getDismissOutside()==true && getInteractiveTarget()==false)
                    {
                        Log.d("Spotlight", "Calling On Click 2")
                        dismissFunction()
                    }
                }
                // Let the event reach the target view only when it is interactive
                return getInteractiveTarget() != true
            } else {
                // The click is outside the cut-out area, intercept the click
                if(getDismissOutside()==true && event.x != 0f && event.y != 0f){
                    Log.d("Spotlight", "Calling On Click 3")
                    // Calls the click listener inline rather than posting it. A touch with x or y
                    // exactly 0 is ignored.
                    spotlightView?.callOnClick()
                }
                // Return true to consume the event and prevent default handling
                return true
            }
        }
    }


    /**
     * Never null after init, which replaces each flag with a non-null value; callers still compare
     * with == true.
     */
    fun getDismissTarget(): Boolean? {
        return dismissTarget
    }

    fun getInteractiveTarget(): Boolean? {
        return interactiveTarget
    }

    fun getDismissOutside(): Boolean? {
        return dismissOutside
    }

    /**
     * Reports only that popupWindow has been assigned, not that it is visible, which is why the
     * overlay's click listener also checks isShowing.
     */
    fun isPopupShowing(): Boolean {
        return ::popupWindow.isInitialized
    }

    fun getAttachListener(): View.OnAttachStateChangeListener {
        return attachListener
    }

    fun getSpotlightView(): View? = spotlightView

    /**
     * Throws UninitializedPropertyAccessException if setSecondaryPopupWindow has not been called.
     */
    fun getSecondaryPopupWindow(): PopupWindow = popupWindow1

    /**
     * Once this is set, every later dismissal path dismisses this popup too.
     */
    fun setSecondaryPopupWindow(popup: PopupWindow) {
        popupWindow1 = popup
    }

    /**
     * Called on Main by PopupViewAttacher once the content popup is placed; the arrow shows then.
     */
    fun onPopupPositioned() {
        // Marks the content as placed and tries to show the arrow; if the arrow popup is not built
        // yet, loadArrowImage's call to showArrow shows it later.
        contentPlaced = true
        showArrow()
    }

    // Shows the arrow once both the content is placed and the arrow popup is built, only once.
    private fun showArrow() {
        if (contentPlaced && !dismissed) {
            // also clears the field before run, so a second call finds null and the arrow is shown
            // at most once.
            arrowPopup?.also { arrowPopup = null }?.run()
        }
    }

    /**
     * Only NudgeInternalCallback events with action NUDGE_DISMISS are handled; they dismiss
     * through the overlay's click listener on Main, which also records a dismissal with the
     * nudge's own id.
     */
    override fun onEvent(event: NudgeCallback) {
        if(event is NudgeInternalCallback)
        when(event.action)
        {
            "NUDGE_DISMISS"->{
                CoroutineScope(Dispatchers.Main).launch {
                    spotlightView?.callOnClick()
                }
            }

        }
    }
}
