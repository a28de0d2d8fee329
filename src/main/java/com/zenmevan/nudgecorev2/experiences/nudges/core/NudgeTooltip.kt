package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.experiences.nudges.utils.TriangleDrawable
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.NudgeActions
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A tooltip nudge: a popup on one side of the anchor holding the built content, with an arrow
 * pointing at the anchor, over a full-screen overlay that dims (when enabled) and applies the
 * dismiss rules. It is tracked and torn down like the coachmark; teardown clears inAppNudgesFlow.
 */
class NudgeTooltip private constructor(private val builder: TooltipBuilder) : NudgeGlobalCallback {

    val anchorView: View = builder.anchor
    /**
     * The popup's content view: the arrow and the bubble the content is built into.
     */
    val contentLayout: LinearLayout
    val arrowView: View?
    val popupWindow: PopupWindow
    private val bubble: LinearLayout
    private var overlayView: SpotlightOverlayView? = null
    private var dismissed = false

    /**
     * Keeps the arrow on the anchor while the content's size changes.
     */
    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!dismissed && popupWindow.isShowing) {
            val location = computeAnchorPosition()
            popupWindow.update(location.x.toInt(), location.y.toInt(), -1, -1)
        }
    }

    private val fullScreenObserver = Observer<Boolean> { visible ->
        if (visible) cancel()
    }

    private val detachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            CoroutineScope(Dispatchers.Main).launch { cancel() }
        }
    }

    init {
        val context = anchorView.context
        val vertical = builder.tooltipPosition == Gravity.TOP || builder.tooltipPosition == Gravity.BOTTOM
        contentLayout = LinearLayout(context).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        bubble = LinearLayout(context).apply {
            // Wraps its content: a vertical parent's default MATCH_PARENT would size it to the arrow.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = if (builder.contentOrientation == "vertical") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            builder.contentPadding?.let { setPadding(it.left, it.top, it.right, it.bottom) }
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = builder.cornerRoundness
                setColor(builder.bgColor)
            }
        }
        // The arrow is 16 x 8 design units, its base along the side facing the anchor, kept clear
        // of the bubble's rounded corners.
        arrowView = if (builder.arrowEnabled) View(context).apply {
            val base = (16 * NudgeSessionData.nudgeswidthScale).toInt()
            val depth = (8 * NudgeSessionData.nudgeswidthScale).toInt()
            val corner = builder.cornerRoundness.toInt()
            background = TriangleDrawable(builder.bgColor, builder.tooltipPosition)
            layoutParams = if (vertical) {
                LinearLayout.LayoutParams(base, depth).apply {
                    gravity = when (builder.arrowSide) {
                        Gravity.START -> Gravity.START
                        Gravity.END -> Gravity.END
                        else -> Gravity.CENTER_HORIZONTAL
                    }
                    setMargins(corner, 0, corner, 0)
                }
            } else {
                LinearLayout.LayoutParams(depth, base).apply {
                    gravity = when (builder.arrowSide) {
                        Gravity.START -> Gravity.TOP
                        Gravity.END -> Gravity.BOTTOM
                        else -> Gravity.CENTER_VERTICAL
                    }
                    setMargins(0, corner, 0, corner)
                }
            }
        } else null
        // Above or left of the anchor the arrow follows the bubble; below or right it leads.
        if (builder.tooltipPosition == Gravity.TOP || builder.tooltipPosition == Gravity.LEFT) {
            contentLayout.addView(bubble)
            arrowView?.let { contentLayout.addView(it) }
        } else {
            arrowView?.let { contentLayout.addView(it) }
            contentLayout.addView(bubble)
        }
        popupWindow = PopupWindow(contentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false
        }
    }

    /**
     * Registers the teardown triggers, reports the open, adds the overlay, builds the content and
     * shows the popup hidden at 0,0. NudgeLayoutBuilder places and reveals it once rendered.
     */
    private fun show() {
        val activity = builder.context as? Activity
        val usable = activity?.let { !it.isFinishing && !it.isDestroyed } ?: true
        if (!usable || !anchorView.isAttachedToWindow) {
            // Nothing is shown, so the flow set by showNudgeOverlay is released at once.
            DebugLogger.debugLog("NudgeTooltip", "Activity is not in a valid state to show the tooltip")
            dismissed = true
            NudgeSessionData.inAppNudgesFlow = false
            return
        }
        NudgeSessionData.inAppNudgesFlow = true
        NudgeSessionData.isFullScreenVisible().observeForever(fullScreenObserver)
        anchorView.addOnAttachStateChangeListener(detachListener)
        NudgeGlobalCallbackManager.registerListener(this)

        uiEvent(NCM.NUDGE_EXPERIENCE_OPEN)
        track(ACTIONS.OPENED, nudgeId(), QuietResultListener())

        val target = targetRect()
        (anchorView.rootView as? ViewGroup)?.let { root ->
            overlayView = SpotlightOverlayView(
                anchorView.context,
                Rect(target.left.toInt(), target.top.toInt(), target.right.toInt(), target.bottom.toInt()),
                builder.overlayColor,
                if (builder.overlay) builder.overlayOpacity else 0,
                { overlayView?.post { cancel() } },
                builder.dismissOutside,
                builder.interactiveTarget,
                builder.dismissTarget,
                builder.targetCornerRoundness
            ).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            root.addView(overlayView)
        }
        NudgeLayoutBuilder(builder, bubble, this).run()
        try {
            contentLayout.visibility = View.INVISIBLE
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        } catch (e: WindowManager.BadTokenException) {
            DebugLogger.errorLog("NudgeTooltip", "PopupWindow show failed: ${e.message}", e)
        }
    }

    /**
     * Top-left screen position that puts the arrow's tip (or the popup's middle, without an
     * arrow) on the middle of the anchor's facing side.
     */
    fun computeAnchorPosition(): PointF {
        val target = targetRect()
        val width = contentLayout.width.toFloat()
        val height = contentLayout.height.toFloat()
        val vertical = builder.tooltipPosition == Gravity.TOP || builder.tooltipPosition == Gravity.BOTTOM
        val arrow = arrowView
        val tip = when {
            arrow == null -> if (vertical) width / 2 else height / 2
            vertical -> arrow.left + arrow.width / 2f
            else -> arrow.top + arrow.height / 2f
        }
        return when (builder.tooltipPosition) {
            Gravity.TOP -> PointF(target.centerX() - tip, target.top - height)
            Gravity.LEFT -> PointF(target.left - width, target.centerY() - tip)
            Gravity.RIGHT -> PointF(target.right, target.centerY() - tip)
            else -> PointF(target.centerX() - tip, target.bottom)
        }
    }

    // The custom rect when given, else the anchor's bounds on screen.
    private fun targetRect(): RectF {
        builder.rect?.let { return RectF(it) }
        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        return RectF(
            location[0].toFloat(), location[1].toFloat(),
            (location[0] + anchorView.width).toFloat(), (location[1] + anchorView.height).toFloat()
        )
    }

    /**
     * Content clicks, as the coachmark handles them: each known type tracks, acts, then tears
     * down once. Unknown types are ignored.
     */
    fun handleButtonClick(id: String, type: String, target: String) {
        when (type) {
            "CB" -> {
                track(ACTIONS.CTA_CLICKED, id, IgnoringResultListener())
                dismiss()
            }
            "DEEP_LINK", "EXTERNAL_URL" -> {
                track(ACTIONS.CTA_CLICKED, id, IgnoringResultListener())
                NudgeActions.openUrl(target, type)
                dismiss()
            }
            "CLOSE" -> {
                trackDismiss(id)
                dismiss()
            }
            "NEXT_NUDGE" -> {
                track(ACTIONS.CTA_CLICKED, id, IgnoringResultListener())
                // On the last nudge no NEXT_NUDGE is sent, but the tooltip still closes.
                if (NudgeFlowManager.nudgeStore.getNudgeIndex() != NudgeFlowManager.nudgeStore.getNudgeList().size - 1) {
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback("NEXT_NUDGE", null))
                }
                dismiss()
            }
            "EVENT" -> {
                track(ACTIONS.CTA_CLICKED, id, IgnoringResultListener())
                NudgeActions.trackEvent(target)
                dismiss()
            }
        }
    }

    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback && event.action == "NUDGE_DISMISS") {
            CoroutineScope(Dispatchers.Main).launch { cancel() }
        }
    }

    // Outside taps, NUDGE_DISMISS, a full-screen experience or a detached anchor report a dismiss.
    private fun cancel() {
        if (!dismissed) {
            trackDismiss(null)
            dismiss()
        }
    }

    /**
     * Undoes what show() registered, clears inAppNudgesFlow so later nudges and surveys can
     * start, removes the overlay and closes the popup, retrying once if it is not showing yet.
     */
    private fun dismiss() {
        if (dismissed) return
        dismissed = true
        NudgeSessionData.isFullScreenVisible().removeObserver(fullScreenObserver)
        NudgeSessionData.inAppNudgesFlow = false
        anchorView.removeOnAttachStateChangeListener(detachListener)
        NudgeGlobalCallbackManager.unregisterListener(this)
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        overlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        try {
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
            } else {
                CoroutineScope(Dispatchers.Main).launch { PopupDismissCoroutine2(this@NudgeTooltip).dismissAfterDelay() }
            }
        } catch (e: Exception) {
            DebugLogger.errorLog("NudgeTooltip", "PopupWindow dismiss failed: ${e.message}", e)
        }
    }

    private fun nudgeId() = getString("id", builder.content).orEmpty()

    private fun uiEvent(action: NCM) {
        val data = hashMapOf<String, Any?>(
            "CAMPAIGN_ID" to NudgeFlowManager.nudgeStore.getFlowId(),
            "CAMPAIGN_NAME" to NudgeFlowManager.nudgeStore.getScreenTitle(),
            "DISPLAY_ID" to nudgeId(),
            "DISPLAY_NAME" to getJsonObject("props", builder.content)?.let { getString("name", it) }.orEmpty(),
            "DISPLAY_TYPE" to "TOOLTIP"
        )
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(action.name, data))
    }

    // A dismiss is attributed to the CLOSE button when there is one, else to the nudge.
    private fun trackDismiss(widgetId: String?) {
        uiEvent(NCM.NUDGE_EXPERIENCE_DISMISS)
        track(ACTIONS.DISMISSED, widgetId ?: nudgeId(), SilentResultListener())
    }

    // Posts one action record with the payload the coachmark and spotlight send.
    private fun track(action: ACTIONS, widgetId: String, handler: JsonStringHandler) {
        val record = JSONObject()
            .put("root_id", NudgeFlowManager.nudgeStore.getRootNudge())
            .put("component_id", NudgeFlowManager.nudgeStore.getRootNudge())
            .put("widget_id", widgetId)
            .put("answers", JSONArray())
            .put("action", action.value)
        NudgeFlowManager.nudgeStore.getVariantId()?.let { record.put("variant_id", it) }
        FontRepository.getInstance()?.postEvent(NudgeFlowManager.nudgeStore.getFlowId(), JSONArray().put(record), handler)
    }

    /**
     * Collects the tooltip's settings; show() builds and shows it. Gravities are android.view.Gravity
     * values: the position is the anchor side the tooltip sits on, the arrow side is START, END
     * or CENTER along the tooltip's edge.
     */
    class TooltipBuilder(val anchor: View, val rect: RectF?) {
        val context: Context? = NudgeSessionData.context
        var content: JSONObject = JSONObject()
            private set
        internal var arrowSide = Gravity.CENTER
        internal var bgColor = Color.WHITE
        internal var arrowEnabled = false
        internal var contentOrientation = "vertical"
        internal var contentPadding: padding? = null
        internal var targetCornerRoundness = 0f
        internal var tooltipPosition = Gravity.TOP
        internal var cornerRoundness = 0f
        internal var dismissOutside = false
        internal var interactiveTarget = false
        internal var dismissTarget = false
        internal var overlay = false
        internal var overlayColor = "#000000"
        internal var overlayOpacity = 0

        fun setArrowGravity(gravity: Int) = apply { arrowSide = gravity }
        fun setBackgroundColor(color: Int) = apply { bgColor = color }
        fun enableArrow() = apply { arrowEnabled = true }
        fun setOrientation(orientation: String) = apply { contentOrientation = orientation }
        fun setData(data: JSONObject) = apply { content = data }
        fun setPadding(value: padding) = apply { contentPadding = value }
        fun setTargetRoundness(value: Float) = apply { targetCornerRoundness = value }
        fun setPosition(gravity: Int) = apply { tooltipPosition = gravity }
        fun setRoundness(value: Float) = apply { cornerRoundness = value }
        fun setDismissOptions(outside: Boolean, interactive: Boolean, target: Boolean) = apply {
            dismissOutside = outside
            interactiveTarget = interactive
            dismissTarget = target
        }
        fun setOverlay(enabled: Boolean, color: String, opacity: Int) = apply {
            overlay = enabled
            overlayColor = color
            overlayOpacity = opacity
        }

        fun show(): NudgeTooltip = NudgeTooltip(this).also { it.show() }
    }
}
