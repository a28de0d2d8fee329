/*
 * Shows a coachmark over the current activity and removes it once, when it is dismissed. The
 * constructor reads the dismiss flags from "props" and posts show() to the main thread. show()
 * sends the open events, then adds two full-screen views to the decor view: an OverlayView that
 * dims everything except the target and a CoachmarkView that draws rings around the target and
 * routes touches. It also builds the popup content with KinesysUiBuilder. Every dismissal path
 * either clicks coachmarkView, whose listener tears down the views, observers and popup, or runs
 * handleClick's own teardown. The shared dismissed flag lets only the first teardown run.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * When targetRect is given, it replaces the target view's on-screen location as the highlighted
 * area; fullHeightTarget is read only inside CoachmarkView.updateTarget.
 */
@SuppressLint("ClickableViewAccessibility")
class CoachmarkNudge(
    internal val activity: Activity,
    internal val nudgeObject: JSONObject,
    targetView: View,
    internal var targetRect: RectF? = null,
    private val fullHeightTarget: Boolean = false,
) : NudgeGlobalCallback {

    /**
     * Created in show() whenever NudgeSessionData.context is non-null, but added to the decor view
     * only when the "bgOverlay" prop is true.
     */
    internal var overlayView: OverlayView? = null

    /**
     * Every dismissal funnels through this view's click listener (set in show), so callOnClick()
     * on it is how other code asks for teardown.
     */
    internal var coachmarkView:CoachmarkView? = null

    /**
     * Assigned only inside show(), when the decor view is a ViewGroup and a context exists; check
     * isPopupShowing() before touching it.
     */
    internal lateinit var popupWindow: PopupWindow

    /**
     * Nullable copy of the constructor argument; show() dereferences it with !!, so it must still
     * be set when show() runs.
     */
    internal var targetView: View? = targetView

    /**
     * These three flags are overwritten in init from "props", and a missing key gives false, so
     * the initial values here are never used once construction finishes.
     */
    var dismissOutside: Boolean? = true
        private set
    var interactiveTarget: Boolean? = false
        private set
    var dismissTarget: Boolean? = false
        private set
    /**
     * Guards teardown: the click listener and every handleClick branch test it and set it before
     * removing views, so later clicks, events or touches find it true and do nothing.
     */
    private var dismissed: Boolean = false
    /**
     * Added to the target view in init and removed in CoachmarkView.release().
     */
    val attachListener: View.OnAttachStateChangeListener = TargetViewDetachListener(this)
    /**
     * Observed forever from show() and removed in release(); a change to visible clicks
     * coachmarkView, which runs the normal dismissal.
     */
    private val fullScreenObserver = Observer<Boolean> { visible ->
        DebugLogger.debugLog("FullScreenObserver", "Visibility changed: $visible")
        if (visible) {
            coachmarkView?.callOnClick()
        }
    }


    /**
     * The init block does not call show() directly; it posts it to the main dispatcher.
     */
    init {
        AnimationUtils.loadAnimation(activity, R.anim.popout_animation)
        // Dispatchers.Main posts the coroutine instead of running it inline, so show() starts
        // after the rest of this init block has set the flags and registered the listeners.
        CoroutineScope(Dispatchers.Main).launch {
            show()
        }
        dismissed = false
        // Each flag is read as props.<key>; if "props" or the key is absent, the Elvis operator
        // yields false.
        dismissOutside = getJsonObject("props", nudgeObject)?.let { getBoolean("dismissOutside", it) } ?: false
        interactiveTarget =
            getJsonObject("props", nudgeObject)?.let { getBoolean("interactiveTarget", it) } ?: false
        dismissTarget =
            getJsonObject("props", nudgeObject)?.let { getBoolean("dismissTarget", it) } ?: false
        // Both registrations here are undone by CoachmarkView.release(), which each teardown path
        // calls.
        this.targetView?.addOnAttachStateChangeListener(attachListener)
        NudgeGlobalCallbackManager.registerListener(this)

    }


    /**
     * Only the internal "NUDGE_DISMISS" action is handled; every other event is ignored.
     */
    override fun onEvent(event: NudgeCallback) {
        // The click is run on the main thread because it removes views. Any exception from it is
        // swallowed, so a dismiss event that arrives after teardown has no effect.
        if (event is NudgeInternalCallback && event.action == "NUDGE_DISMISS") {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    coachmarkView?.callOnClick()

                } catch (_: Exception) {

                }
            }
        }
    }

    /**
     * Reports only whether popupWindow has been assigned, not whether it is on screen; callers
     * that care check popupWindow.isShowing as well.
     */
    fun isPopupShowing(): Boolean {
        return this::popupWindow.isInitialized
    }

    // Reads the red, green and blue parts of a "#"-prefixed #RRGGBB or #AARRGGBB hex colour
    fun parseHexColor(hex: String): Triple<Int, Int, Int> {
        // The last six digits are read, so an alpha prefix is skipped. A string shorter than 7
        // characters throws StringIndexOutOfBoundsException, and non-hex digits throw
        // NumberFormatException.
        val rgb = hex.length - 6
        // Example: "#80FF8000" has length 9, so rgb is 3 and the pairs "FF", "80", "00" give (255,
        // 128, 0).
        val red = hex.substring(rgb, rgb + 2).toInt(16)
        val green = hex.substring(rgb + 2, rgb + 4).toInt(16)
        val blue = hex.substring(rgb + 4, rgb + 6).toInt(16)
        return Triple(red, green, blue)
    }

    /**
     * Full-screen view that cuts a circular hole around the target, draws three tinted rings
     * outside it, and decides per touch whether to dismiss and whether to let the touch through.
     */
    inner class CoachmarkView(context: Context) : View(context) {

        /**
         * Rectangle in screen coordinates set by updateTarget; onTouchEvent compares it with this
         * view's local touch coordinates.
         */
        private var targetBounds: RectF? = null
        /**
         * Half of the target's larger side; the hole drawn in onDraw is this plus 20.
         */
        private var circleRadius: Float = 0f
        /**
         * Null until updateTarget runs and again after release(); onDraw draws nothing while it is
         * null.
         */
        private var center: PointF? = null

        /**
         * A no-op until show() replaces it with a posted click on coachmarkView.
         */
        var dismissFunction: () -> Unit = {}

        private val paint = Paint()

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }

        private val path = Path()

        /**
         * Length in milliseconds of the fade started from init.
         */
        private val animationDuration = 300L

        init {
            startFadeAnimation()
        }

        /**
         * Animates from 0 to the "bgOpacity" percentage scaled to 0–255, calling invalidate() on
         * each frame so onDraw reruns for the animation's duration.
         */
        private fun startFadeAnimation() {
            // Integer maths: bgOpacity 40 gives 40 * 255 / 100 = 102; a missing value gives 0.
            val targetAlpha = (getJsonObject(
                "props",
                nudgeObject
            )?.let { getInt("bgOpacity", it) } ?: 0) * 255 / 100


            ValueAnimator.ofInt(0, targetAlpha).apply {
                duration = animationDuration
                addUpdateListener { animation ->
                    animation.animatedValue as Int
                    invalidate()
                }
                start()
            }
        }

        /**
         * Computes the hole centre, radius and hit rectangle, either from the view's on-screen
         * position or from an explicit rectangle, then redraws.
         */
        fun updateTarget(
            targetView: View,
            targetRect: RectF?,
        ) {
            DebugLogger.debugLog("Custom Rect",targetRect.toString())
            targetRect?.let { DebugLogger.debugLog("Custom Rect", it.top.toString()) }
            // Without a custom rectangle the target's own screen position and size define the
            // bounds.
            if (targetRect == null) {
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)
                val x = location[0]
                val y = location[1]
                val visibleFrame = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
                // Toolbar (ActionBar) height
                val actionBarHeight = if (activity.actionBar != null) {
                    activity.actionBar!!.height
                } else {0
                }
                // Example: a view at (100, 400) sized 200×80 gives bounds (100, 400, 300, 480).
                targetBounds = RectF(
                    x.toFloat(), (y).toFloat(),
                    (x + targetView.width).toFloat(), (y + targetView.height).toFloat()
                )
                // For that example the centre is (200, 440) and the radius is max(200, 80) / 2 =
                // 100.
                center = PointF(x + targetView.width / 2f, y + targetView.height / 2f)
                circleRadius = (maxOf(targetView.width, targetView.height) / 2f)
            } else {
                val left = targetRect.left
                val top = targetRect.top
                val visibleFrame = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
                val actionBarHeight = if (activity.actionBar != null) {
                    activity.actionBar!!.height
                } else {0
                }
                DebugLogger.debugLog("Custom Rect",top.toString())
                val right = targetRect.right
                var bottom = targetRect.bottom
                if(NudgeSessionData.platformEnum==PLATFORM.FLUTTER.ordinal ){
                    bottom = targetRect.bottom
                } else if(fullHeightTarget){
                    bottom = targetRect.bottom
                }
                targetBounds = RectF(
                    left, top,
                    right, bottom

                )
                // The centre is the rectangle's midpoint; for (10, 50, 110, 90) it is (60, 70),
                // and the radius on the next step is max(100, 40) / 2 = 50.
                center = PointF(
                    left + (targetRect.right - targetRect.left) / 2f,
                    (top + bottom) / 2f
                )
                circleRadius = (
                        maxOf(
                            targetRect.right - targetRect.left,
                            targetRect.bottom - targetRect.top
                        ) / 2f
                        )
            }
            // Redraws so the hole and rings move to the new target.
            invalidate()
        }

        /**
         * Undoes what show() and init registered: the full-screen observer, the flow flag, the
         * attach listener and the global callback. It also clears center, so the final redraw
         * leaves the view blank before it is removed.
         */
        fun release() {
            NudgeSessionData.isFullScreenVisible().removeObserver(fullScreenObserver)
            // Reverses the true set at the start of show().
            NudgeSessionData.inAppNudgesFlow = false
            targetView?.removeOnAttachStateChangeListener(attachListener)
            center = null
            // After this, onEvent no longer receives events, so NUDGE_DISMISS cannot trigger a
            // second teardown.
            NudgeGlobalCallbackManager.unregisterListener(this@CoachmarkNudge)
            invalidate()
        }

        /**
         * Recomputes colour and ring size from the props on every frame, then paints three filled
         * circles with a hole clipped around the target.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val targetAlpha = (getJsonObject(
                "props",
                nudgeObject
            )?.let { getInt("overlayOpacity", it) } ?: 0) * 255 / 100
            // Only the RGB parts of "coachColor" are used; the ring alphas come from the fixed
            // table below. A colour that fails to parse falls back to black.
            val color = getJsonObject(
                "props",
                nudgeObject
            )?.let { getString("coachColor", it) } ?: "#00000000"
            val parsedColor = try {
                ColorParser.parseColor(color)
            } catch (_: Exception) {
                Color.BLACK
            }
            val red = Color.red(parsedColor)
            val green = Color.green(parsedColor)
            val blue = Color.blue(parsedColor)




            // "coachRadius" is scaled by the width scale; a missing value gives 0, which always
            // takes the minimum below.
            val coachRadius = getJsonObject(
                "props",
                nudgeObject
            )?.let { getInt("coachRadius", it) } ?: 0
           DebugLogger.debugLog("coachRadius",coachRadius.toString())
            DebugLogger.debugLog("circleRadius",circleRadius.toString())

            var radius = (coachRadius*NudgeSessionData.nudgeswidthScale).toInt()
            DebugLogger.debugLog("coachRadius",radius.toString())
            // Enforces a minimum ring size. Example: circleRadius 100 and coachRadius 150 at scale
            // 1 gives 150 ≤ 180, so radius becomes (100 + 80) * 2 = 360.
            if (radius<=circleRadius+80){
                radius = ((circleRadius + 80) * 2).toInt()
            }

            // Nothing is drawn until updateTarget has set center or after release() clears it.
            center?.let { clickPoint ->
                val path = Path().apply {
                    addCircle(
                        clickPoint.x,
                        clickPoint.y,
                        circleRadius + 20,
                        Path.Direction.CCW
                    )
                }

                val save = canvas.save()
                // DIFFERENCE clipping excludes a circle 20 px larger than the target radius, so
                // the rings never paint over the target.
                canvas.clipPath(path, Region.Op.DIFFERENCE)
                // Rings at 1×, 1.4× and 1.8× the radius; for 360 that is 360, 504 and 648.
                val rippleRadii = arrayOf(
                    radius.toFloat(),
                    radius.toFloat() + (0.4 * radius).toFloat(),
                    radius.toFloat() + (0.8 * radius).toFloat()
                )
                // Alpha percentages for the three rings, innermost first.
                val alphas = arrayOf(80, 40, 30)

                // Each ring is a filled disc drawn with the default fill style, so the area near
                // the target is covered by all three layers and the outer band by only one.
                for (i in rippleRadii.indices) {
                    // 80 % → 204, 40 % → 102, 30 % → 76 on the 0–255 scale.
                    val rippleAlpha = alphas[i] * 255 / 100
                    paint.color =
                        Color.argb(rippleAlpha, red, green, blue)
                    canvas.drawCircle(clickPoint.x, clickPoint.y, rippleRadii[i], paint)
                }

                // Restores the canvas to the state before clipPath, so the clip does not carry
                // into later drawing.
                canvas.restoreToCount(save)
            }
        }


        /**
         * Called for every action of a gesture, not only taps, so dismissFunction can run several
         * times per gesture; the dismissed check in the click listener limits teardown to one run.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            DebugLogger.debugLog("Touch Event", "Touch event detected x:${event.x} y:${event.y}")
            DebugLogger.debugLog("Touch Event", "Touch event detected target x:${targetBounds?.left} y:${targetBounds?.top}")
            val bounds = targetBounds
            // Touch coordinates are truncated to whole pixels before the hit test against
            // targetBounds.
            if (bounds != null && bounds.contains(event.x.toInt().toFloat(), event.y.toInt().toFloat())) {
                // Inside the target, dismissal happens when dismissTarget is set, or when
                // dismissOutside is set and the target is not interactive.
                if ((dismissTarget == true) || (dismissOutside == true && interactiveTarget == false)) {
                    dismissFunction()
                }
                // Returning false for an interactive target lets the touch fall through to views
                // underneath; otherwise the touch is consumed.
                return interactiveTarget != true
            } else {
                DebugLogger.debugLog("Touch Event", "Touch event Outside targ 1")
                // Outside the target, the touch is always consumed, and it dismisses only when
                // dismissOutside is true.
                if (dismissOutside == true)
                    dismissFunction()
                return true
            }
        }
    }

     /**
      * Nested (not inner) view that fills the whole canvas except rect with a translucent colour
      * and handles touches that reach it.
      */
     class OverlayView(
        context: Context,
        private val rect: Rect,
        private val overlayColorValue: String,
        private val opacity: Int,
        private val dismissAction: () -> Unit
    ) : View(context) {
        private val paint = Paint().apply {
            isAntiAlias = true
        }

        /**
         * Paints everything except rect with overlayColorValue at the given opacity.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            // Opacity is a percentage: 60 gives 60 * 255 / 100 = 153.
            val commonAlpha = (opacity * 255) / 100
            // The parsed colour's own alpha is dropped and replaced with commonAlpha.
            paint.color = ColorParser.parseColor(overlayColorValue).let {
                Color.argb(commonAlpha, Color.red(it), Color.green(it), Color.blue(it))
            }

            canvas.save()
            DebugLogger.debugLog("checking","With Custom Rect1 $rect")
            // DIFFERENCE clipping leaves rect unpainted, so the target stays visible through the
            // overlay.
            canvas.clipRect(rect, Region.Op.DIFFERENCE)
            canvas.drawPaint(paint)
            canvas.restore()
        }

        /**
         * Touches inside rect run dismissAction and are not consumed, so they can reach the views
         * below. Touches outside are consumed, which blocks the underlying UI.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            return if (rect?.contains(event.x.toInt(), event.y.toInt()) == true) {
                DebugLogger.debugLog("Touch Event", "1Touch event inside targetRect")
                dismissAction()
                false // Return false to not consume the event
            } else {
                DebugLogger.debugLog("Touch Event", "Touch event outside targetRect")
                true // Return true to consume the event
            }
        }
    }


    /**
     * Must run on the main thread, because it observes LiveData with observeForever and adds
     * views. It sends the open events, builds both views and the popup, and wires the single
     * dismissal listener.
     */
    fun show() {
        // Paired with removeObserver in CoachmarkView.release().
        NudgeSessionData.isFullScreenVisible().observeForever(fullScreenObserver)
        NudgeSessionData.inAppNudgesFlow = true
        val element = nudgeObject.toString()
        val map = HashMap<String, Any>()
        // Same keys as the dismiss map in trackDismiss; DISPLAY_ID and DISPLAY_NAME become empty
        // strings when "id" or props.name is missing.
        map["CAMPAIGN_ID"] = NudgeFlowManager.nudgeStore.getFlowId()
        map["CAMPAIGN_NAME"] = NudgeFlowManager.nudgeStore.getScreenTitle()
        map["DISPLAY_ID"] = getString("id", JSONObject(element)).orEmpty()
        map["DISPLAY_NAME"] = getJsonObject("props", JSONObject(element))?.let { getString("name", it) }.orEmpty()
        map["DISPLAY_TYPE"] = "COACHMARK"
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, map))
        // Builds a one-element array holding the OPENED tracking event for postEvents.
        val jsonArray = JSONArray()
        val eventMap = HashMap<String, Any>()
        // root_id and component_id both carry the root nudge id.
        eventMap.put("root_id", NudgeFlowManager.nudgeStore.getRootNudge())
        eventMap.put("component_id", NudgeFlowManager.nudgeStore.getRootNudge())
        // variant_id is added only when the store has one.
        NudgeFlowManager.nudgeStore.getVariantId()?.let { eventMap.put("variant_id", it) }
        val elementJson = JSONObject(element)
        eventMap.put("widget_id", getString("id", elementJson) ?: "")
        eventMap.put("answers", JSONArray())
        eventMap.put("action", (ACTIONS.OPENED).value)
        val eventJson = JSONObject()
        // List values would be wrapped in a JSONArray; all other values, including the JSONArray
        // under "answers", are put as they are.
        for ((key, value) in eventMap) {
            if (value is List<*>) {
                eventJson.put(key, JSONArray(value))
            } else {
                eventJson.put(key, value)
            }
        }
        jsonArray.put(eventJson)
        // When getInstance() returns null, the OPENED event is not posted.
        val instance = FontRepository.getInstance()
        instance?.postEvents(NudgeFlowManager.nudgeStore.getFlowId(), jsonArray, QuietResultCallback())

       // Screen position of the target view, used for the overlay hole when no targetRect was
       // given.
       val location = IntArray(2)
       targetView?.getLocationOnScreen(location)
        val rect = Rect()
        DebugLogger.debugLog("checking","location ${location[0]},${location[1]}")
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val actionBarHeight = if (activity.actionBar != null) {
            activity.actionBar!!.height
        } else {0
        }
        DebugLogger.debugLog("actionBarHeight","actionbarHeight $actionBarHeight")
        // Visible-frame top plus action-bar height, e.g. 63 + 0 = 63.
        var statusBarHeight = rect.top+actionBarHeight
        // With no targetRect the offset is zeroed, so the hole is the target's raw on-screen
        // rectangle; with a targetRect the next block replaces the whole rectangle anyway.
        if (targetRect==null){
             statusBarHeight = 0
        }

        var targRect = Rect(
            location[0], (location[1] - statusBarHeight),
            location[0] + targetView!!.width, (location[1] + targetView!!.height - statusBarHeight)
        )
        // The float rectangle is converted with toInt(), which truncates: a left of 10.7 becomes
        // 10.
        if (targetRect!=null) {
            targRect = Rect(
                (targetRect!!.left).toInt(),
                (targetRect!!.top).toInt(),
                (targetRect!!.right).toInt(),
                (targetRect!!.bottom).toInt()
            )
        }
        // Overlay settings: opacity percent (default 0), colour (default "#000000") and whether
        // the overlay is added at all (default false).
        var overlayOpacity = getJsonObject("props", nudgeObject)?.let { getInt("overlayOpacity", it) } ?: 0
        var overlayColor = getJsonObject("props", nudgeObject)?.let { getString("overlayColor", it) } ?: "#000000"
        var bgOverlay = getJsonObject("props", nudgeObject)?.let { getBoolean("bgOverlay", it) } ?: false



            // Both views are created only when NudgeSessionData.context is non-null; otherwise
            // show() ends after sending the open events.
            NudgeSessionData.context?.let { viewContext ->
                val dismissFunction: () -> Unit = {
                    coachmarkView?.post {
                        // The overlay only dismisses for touches inside the target, and only when
                        // dismissTarget is set. The click is posted so it runs after the current
                        // touch dispatch returns.
                        if (dismissTarget == true) {
                            DebugLogger.debugLog("Touch Event", "Overlay Clicked")
                            // Call the click listener
                            coachmarkView?.callOnClick()

                            DebugLogger.debugLog("dismissed", "target Clicked")

                        }
                    }
                }

                // Uses the integer rectangle built above, not the float targetRect.
                overlayView = OverlayView(viewContext, targRect, overlayColor, overlayOpacity, dismissFunction)

            NudgeSessionData.context?.let { coachContext ->
            coachmarkView = CoachmarkView(coachContext).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Receives the original float targetRect (possibly null), so the rings and the
                // overlay hole can differ by the rounding done above.
                updateTarget(
                    targetView!!,
                    targetRect,
                )
            }
            coachmarkView?.apply {
                // Posting defers the click until after the current touch dispatch, so the views
                // are not removed from rootLayout while they are handling that touch.
                this.dismissFunction = {
                    coachmarkView?.post {
                        coachmarkView?.callOnClick()
                    }
                }
            }

            // If the decor view is not a ViewGroup, nothing is added and popupWindow stays
            // unassigned, so isPopupShowing() stays false.
            val rootLayout = activity.window?.decorView as? ViewGroup

            if (rootLayout != null) {
                // Create overlay and add it to the root layout
                if (bgOverlay == true) {
                    // The overlay is added first, so it is drawn beneath the coachmark view.
                    rootLayout.addView(overlayView)
                }
                // Children added later are drawn and receive touches first, so coachmarkView sees
                // each touch before overlayView, which gets only touches that coachmarkView
                // returns false for.
                rootLayout.addView(coachmarkView)
                if (NudgeSessionData.context != null) {
                    // Outer holder handed to the PopupWindow; the styled content goes in
                    // linearLayout.
                    val popupLayout = LinearLayout(NudgeSessionData.context)
                    popupLayout.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Holds the generated UI and carries the padding and rounded background.
                    val linearLayout = LinearLayout(NudgeSessionData.context)
                    linearLayout.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Only the exact string "vertical" gives a vertical layout; a missing or other
                    // value gives horizontal.
                    val orientation = getJsonObject("props", nudgeObject)?.let { getString("orientation", it) }
                    if (orientation == "vertical") {
                        linearLayout.orientation = LinearLayout.VERTICAL
                    } else {
                        linearLayout.orientation = LinearLayout.HORIZONTAL
                    }
                    // Left and right padding scale with the width factor and top and bottom with
                    // the height factor; a left of 16 at scale 1.5 becomes 24.0, then 24 after
                    // toInt().
                    val paddingLeft =
                        (getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                            ?.let { getInt("left", it) }
                            ?: 0).toFloat() * NudgeSessionData.nudgeswidthScale
                    val paddingTop =
                        (getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                            ?.let { getInt("top", it) }
                            ?: 0).toFloat() * NudgeSessionData.nudgesheightScale
                    val paddingRight =
                        (getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                            ?.let { getInt("right", it) } ?: 0).toFloat() * NudgeSessionData.nudgeswidthScale
                    val paddingBottom =
                        (getJsonObject("props", nudgeObject)?.let { getJsonObject("padding", it) }
                            ?.let { getInt("bottom", it) } ?: 0).toFloat() * NudgeSessionData.nudgesheightScale
                    // Arguments are passed in top, bottom, left, right order, and the result is
                    // read by field name in setPadding below.
                    val padding = padding(
                        paddingTop.toInt(),
                        paddingBottom.toInt(),
                        paddingLeft.toInt(),
                        paddingRight.toInt()
                    )
                    linearLayout.setPadding(
                        padding.left,
                        padding.top,
                        padding.right,
                        padding.bottom
                    )
                    // Rounded rectangle background for the popup content.
                    val gradientDrawable = GradientDrawable().apply {
                        setShape(GradientDrawable.RECTANGLE)
                        // "roundness" is used as a pixel corner radius without any scaling.
                        cornerRadius =
                            (getJsonObject("props", nudgeObject)?.let { getInt("roundness", it) } ?: 0).toFloat()
                        DebugLogger.debugLog("Coachmark", "object $nudgeObject")
                        val nepbgColor =
                            getJsonObject("props", nudgeObject)?.let { getInt("bgOpacity", it) } ?: 0
                        DebugLogger.debugLog("Coachmark", "object $nudgeObject")
                        val colorValue = getJsonObject("props", nudgeObject)?.let { getString("bgColor", it) } ?: "#ffffff"
                        // "bgOpacity" percent to alpha: 50 gives 127.
                        val alpha = (nepbgColor * 255) / 100
                        // Only the RGB parts of "bgColor" are used, with the alpha replaced by the
                        // computed value; the default is white.
                        val color = ColorParser.parseColor(colorValue)
                        setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)))
                    }
                    linearLayout.background = gradientDrawable

                    if (NudgeSessionData.context != null) {
                        // The coroutine is posted to the main queue, so it starts after the
                        // popupWindow assignment below has already run.
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val uiBuilder = KinesysUiBuilder( )
                                val container = nudgeObject.toString()
                                // Every click callback routes to handleClick with the same root
                                // layout, overlay flag and overlay view; overlayView was set above
                                // under the same context check.
                                uiBuilder.generateUi(
                                    uiComponents = container,
                                    context = NudgeSessionData.context!!,
                                    containerView = linearLayout,
                                    buttonClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    textClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    imageClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    containerClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    timerClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    swipeClickHandler = { buttonId, clickType, target, _, _ ->
                                        handleClick(clickType, buttonId, target, rootLayout, bgOverlay, overlayView!!)
                                    },
                                    isAsync = true,
                                    _taskId = NudgeFlowManager.nudgeStore.getFlowId(),
                                    _rootId = NudgeFlowManager.nudgeStore.getRootNudge(),
                                    _taskName = NudgeFlowManager.nudgeStore.getScreenTitle(),
                                    _rootName = NudgeFlowManager.nudgeStore.getNudgeName(),
                                    // Put the generated content into the popup once it is built,
                                    // placed at the target
                                    onUIRendered = PopupPositionTask(popupLayout, this@CoachmarkNudge, linearLayout),
                                    templateData = NudgeFlowManager.nudgeStore.getFwiData(),
                                    rootJson = NudgeFlowManager.nudgeStore.getFlowData()
                                )
                            } catch (e: Exception) {
                                // A failure to build the content logs the error and dismisses the
                                // whole coachmark through the click listener.
                                DebugLogger.errorLog("Coachmark", "UI generation failed " + e.message, e)
                                coachmarkView?.callOnClick()
                            }
                        }
                    }
                    // A transparent, non-focusable popup that ignores outside touches, so touches
                    // outside it reach the coachmark view instead.
                    popupWindow = PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        isOutsideTouchable = false
                        isFocusable = false
                        DebugLogger.debugLog(
                            "CoachmarkManager",
                            "Attempting to show popupWindow "
                        )
                        // The popup is shown only while the activity is alive and the target is
                        // attached. popupWindow is assigned either way, so later code still checks
                        // isShowing.
                        if (!activity.isFinishing && !activity.isDestroyed && targetView!!.isAttachedToWindow) {
                            try {
                                // Shown at the window origin with its content made INVISIBLE;
                                // nothing of it appears until popupLayout is made visible again.
                                showAtLocation(popupLayout, Gravity.NO_GRAVITY, 0, 0)
                                popupLayout.visibility = View.INVISIBLE
                            } catch (e: WindowManager.BadTokenException) {
                                DebugLogger.logWithSentinel(
                                    "Spotlight",
                                    "PopupWindow show failed: ${e.message}"
                                )
                            }
                        }
                    }
                    // Set the overlay view's touch listener to handle clicks
                    coachmarkView?.setOnClickListener {
                        // This is the teardown path for touches, the full-screen observer,
                        // NUDGE_DISMISS events and UI-build failures. Setting dismissed first
                        // makes repeated clicks no-ops.
                        if (!dismissed) {
                            dismissed = true
                            try {
                                DebugLogger.debugLog("Touch Event", "coachmarkView click called")
                                val element = nudgeObject.toString()
                                // Dismiss the overlay

                                trackDismiss(element, null)
                                DebugLogger.debugLog("dismissed", "sp outSide Clicked")


                                // Remove the overlay view
                                coachmarkView?.release()

                                DebugLogger.debugLog("Touch Event", "coachmarkView click called2")
                                DebugLogger.debugLog("Touch Event", "coachmarkView click called3")
                                // The overlay is removed only if it was added (bgOverlay) and is
                                // still a child of the root layout.
                                if (bgOverlay && overlayView != null) {
                                    if (rootLayout.indexOfChild(overlayView) != -1) {
                                        try {
                                            rootLayout.removeView(overlayView)
                                        } catch (e: Exception) {
                                        }
                                    } else {
                                        DebugLogger.debugLog(
                                            "Touch Event",
                                            "overlayView is not a child of rootLayout"
                                        )
                                    }
                                } else {
                                    DebugLogger.debugLog(
                                        "Touch Event",
                                        "Either overlayView or rootLayout is null"
                                    )
                                }
                                // Removal errors are swallowed so the popup is still dismissed
                                // afterwards.
                                coachmarkView?.let {
                                    try {
                                        rootLayout.removeView(it)
                                    } catch (e: Exception) {
                                    }
                                }
                                DebugLogger.debugLog("Touch Event", "coachmarkView click called4")
                                try {
                                    // The popup may exist without being on screen, e.g. when the
                                    // show guard above skipped showAtLocation.
                                    if (isPopupShowing()) {
                                        DebugLogger.debugLog(
                                            "Touch Event",
                                            "coachmarkView click called5"
                                        )
                                        try {
                                            // If the popup is not showing yet, one retry runs 50
                                            // ms later; if it is still not showing then, nothing
                                            // more is done.
                                            if (popupWindow.isShowing) {
                                                popupWindow.dismiss()
                                            } else {
                                                // Retry shortly on the main thread in case the popup is not showing yet
                                                CoroutineScope(Dispatchers.Main).launch {
                                                    delay(50)
                                                    try {
                                                        if (popupWindow.isShowing) {
                                                            popupWindow.dismiss()
                                                        }
                                                    } catch (e: Exception) {
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            DebugLogger.errorLog(
                                                "Touch Event", "coachmarkView click called5 " + e.message, e
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    DebugLogger.errorLog(
                                        "Touch Event", "coachmarkView click called6 " + e.message,e
                                    )
                                }
                            } catch (e: Exception) {
                                DebugLogger.errorLog(
                                    "Touch Event", "coachmarkView click called " + e.message, e
                                )
                            }
                        }
                    }
                }
            }
            }
        }
    }

    companion object {


        /**
         * Sends the NUDGE_EXPERIENCE_DISMISS callback and posts a DISMISSED tracking event.
         * element must be JSON text, because it is parsed for "id" and props.name.
         */
        fun trackDismiss(element: String?, widgetId: String?) {
        // Same keys as the open map built in show().
        val map = HashMap<String, Any>().apply {
            put("CAMPAIGN_ID", NudgeFlowManager.nudgeStore.getFlowId())
            put("CAMPAIGN_NAME", NudgeFlowManager.nudgeStore.getScreenTitle())
            put("DISPLAY_ID", getString("id", JSONObject(element)).orEmpty())
            put("DISPLAY_NAME", getJsonObject("props", JSONObject(element))?.let { getString("name", it) }.orEmpty())
            put("DISPLAY_TYPE", "COACHMARK")
        }
        // Dispatched before the tracking event is built.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, map))
        // One-element array with the DISMISSED event, shaped like the OPENED event in show().
        val eventsArray = JSONArray()
        val map1 = HashMap<String,Any>()
        map1.put("root_id", NudgeFlowManager.nudgeStore.getRootNudge())
        map1.put("component_id", NudgeFlowManager.nudgeStore.getRootNudge())
        NudgeFlowManager.nudgeStore.getVariantId()?.let { map1.put("variant_id", it) }

        // A given widgetId (the CLOSE button's id) takes priority; otherwise the element's own
        // "id" is used, or "" when it is missing.
        if (widgetId!=null){
            map1.put("widget_id", widgetId)
        } else {
            val elementJson = JSONObject(element)
            map1.put("widget_id", getString("id", elementJson)?: "")
        }
        map1.put("answers", JSONArray())
        map1.put("action", (ACTIONS.DISMISSED).value)

        val trackEventObject = JSONObject()
        // As in show(), only List values are converted; the "answers" JSONArray is put as it is.
        for ((key, value) in map1) {
            if (value is List<*>) {
                trackEventObject.put(key, JSONArray(value))
            } else {
                trackEventObject.put(key, value)
            }
        }
        eventsArray.put(trackEventObject)
        // Both results of the post are ignored; nothing is posted when getInstance() returns null.
        FontRepository.getInstance()?.postEvents(NudgeFlowManager.nudgeStore.getFlowId(), eventsArray, object : JsonStringHandler {
            override fun onSuccess(value: String?) {


            }

            override fun onFailure(error: String) {
            }
        })
    }
    }


    /**
     * Handles a click type reported by the generated UI. Each known type does its own tracking and
     * side effect, then tears down once, guarded by dismissed. Unknown types do nothing at all.
     */
    fun handleClick(
        clicktype: String,
        buttonId: String,
        target: String,
        rootLayout: ViewGroup,
        bgOverlay: Boolean,
        overlayView: OverlayView
    ) {

        // Unlike the click listener, these branches tear down directly and send no dismiss event,
        // except CLOSE, which calls trackDismiss.
        when (clicktype) {
            "CB" -> {
                val element = nudgeObject.toString()
                // Records a CTA click for the pressed widget before tearing down.
                trackCtaClick(buttonId)
                // Once dismissed is set here, a later coachmarkView click finds it true and skips
                // its own teardown.
                if (!dismissed) {
                    dismissed = true
                    coachmarkView?.release()
                    // Views are removed after release(), so the last redraw happens with center
                    // already cleared.
                    coachmarkView?.let { rootLayout.removeView(it) }
                    if (bgOverlay == true) {
                        rootLayout.removeView(overlayView)
                    }
                        // Checks only that popupWindow was assigned; dismiss() errors are logged,
                        // not rethrown.
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.logWithSentinel(
                                    "Touch Event",
                                    "coachmarkView click called7 ${e.message}"
                                )
                            }
                        }

                }
            }

            "DEEP_LINK", "EXTERNAL_URL" -> {
                val element = nudgeObject.toString()
                // The CTA click is recorded first, then the URL is opened, and only then is the
                // coachmark torn down.
                trackCtaClick(buttonId)
                // target is the URL, and clicktype tells openUrl whether it is a deep link or an
                // external URL.
                NudgeActions.openUrl(target, clicktype)
                if (!dismissed) {
                    dismissed = true
                    coachmarkView?.release()
                    coachmarkView?.let { rootLayout.removeView(it) }
                    if (bgOverlay == true) {
                        rootLayout.removeView(overlayView)
                    }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.logWithSentinel(
                                    "Touch Event",
                                    "coachmarkView click called7 ${e.message}"
                                )
                            }
                        }

                }
            }

            "CLOSE" -> {
                val element = nudgeObject.toString()
                // CLOSE records a dismissal with the button's id as widget_id instead of a CTA
                // click.
                trackDismiss(element,buttonId)
                if (!dismissed) {
                    dismissed = true
                    coachmarkView?.release()
                    coachmarkView?.let { rootLayout.removeView(it) }
                    if (bgOverlay == true) {
                        rootLayout.removeView(overlayView)
                    }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.logWithSentinel(
                                    "Touch Event",
                                    "coachmarkView click called7 ${e.message}"
                                )
                            }
                        }
                    }


            }

            "NEXT_NUDGE" -> {

                val element = nudgeObject.toString()

                // The CTA click is tracked whether or not a next nudge exists.
                trackCtaClick(buttonId)
                val nudgeList = NudgeFlowManager.nudgeList
                // NEXT_NUDGE is dispatched only when the current index is not the last one; with 3
                // nudges and index 2, the coachmark just closes.
                if (NudgeFlowManager.nudgeStore.getNudgeIndex() != NudgeFlowManager.nudgeStore.getNudgeList().size-1) {
                    DebugLogger.debugLog("here","Button Clicked")
                    // The next nudge is requested before this coachmark tears itself down.
                    NudgeGlobalCallbackManager.dispatchEvent(
                        NudgeNudgesCallback("NEXT_NUDGE", null)
                    )
                }
                // Same guarded teardown as the other branches.
                if (!dismissed) {
                    dismissed = true
                    coachmarkView?.release()
                    coachmarkView?.let { rootLayout.removeView(it) }
                    if (bgOverlay == true) {
                        rootLayout.removeView(overlayView)
                    }
                        if (isPopupShowing()) {
                            try {
                                popupWindow.dismiss()
                            } catch (e: Exception) {
                                DebugLogger.logWithSentinel(
                                    "Touch Event",
                                    "coachmarkView click called7 ${e.message}"
                                )
                            }
                        }
                    }


            }

            "EVENT" -> {
                val element = nudgeObject.toString()
                trackCtaClick(buttonId)
                // target is passed to trackEvent as it is; teardown follows.
                NudgeActions.trackEvent(target)
                if (!dismissed) {
                    dismissed = true
                    coachmarkView?.release()
                    coachmarkView?.let { rootLayout.removeView(it) }
                    if (bgOverlay == true) {
                        rootLayout.removeView(overlayView)
                    }
                         if (isPopupShowing()) {
                             try {
                                 popupWindow.dismiss()
                             } catch (e: Exception) {
                                 DebugLogger.logWithSentinel(
                                     "Touch Event",
                                     "coachmarkView click called7 ${e.message}"
                                 )
                             }
                         }
                     }


            }

        }
    }

    /**
     * Posts one CTA_CLICKED tracking event for widgetId, with the same root, component and variant
     * fields as the open and dismiss events.
     */
    fun trackCtaClick(widgetId: String) {

        val eventsArray = JSONArray()
        val map = HashMap<String,Any>()
        map.put("root_id", NudgeFlowManager.nudgeStore.getRootNudge())
        map.put("component_id", NudgeFlowManager.nudgeStore.getRootNudge())
        // widget_id is the clicked component's id, not the coachmark's own "id".
        map.put("widget_id", widgetId)
        NudgeFlowManager.nudgeStore.getVariantId()?.let { map.put("variant_id", it) }
        map.put("answers", JSONArray())
        map.put("action", (ACTIONS.CTA_CLICKED).value)

        val trackEventObject = JSONObject()
        for ((key, value) in map) {
            if (value is List<*>) {
                trackEventObject.put(key, JSONArray(value))
            } else {
                trackEventObject.put(key, value)
            }
        }
        eventsArray.put(trackEventObject)
        // Nothing is posted when getInstance() returns null.
        FontRepository.getInstance()?.postEvents(NudgeFlowManager.nudgeStore.getFlowId(), eventsArray, DefaultResultCallback())

    }


}
