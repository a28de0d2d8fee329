/*
 * Builds a scratch card and a stepper step from container components through KinesysUiBuilder.
 * ScratchCardCoroutine renders the container's widgets into a ContainerView2 and, in state 1,
 * stacks a ScratchCover above them. It then either adds the card to the popup container or shows
 * it in a transparent dialog. ScratchCover keeps its own bitmap layer, a grey fill under the
 * loaded cover image, erases it along the finger's path and checks the cleared share each time the
 * finger lifts. StepperCoroutine renders one step's widgets into a tagged ContainerView2 and adds
 * it, sliding it in when the props ask for that.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONObject

/** A cover that the finger erases; once half of it is gone it hides and reports the reveal. */
@SuppressLint("ViewConstructor")
private class ScratchCover(context: Context, private val onRevealed: () -> Unit) : View(context), Target {
    private var layer: Bitmap? = null
    private var layerCanvas: Canvas? = null
    private var cover: Bitmap? = null
    private val path = Path()
    /**
     * CLEAR erases to full transparency along a round-capped stroke 40 dp wide.
     */
    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 40 * resources.displayMetrics.density
    }

    /**
     * Needs the layer; it runs both on size change and on image load, so whichever happens last
     * paints the image.
     */
    private fun paintCover() {
        val canvas = layerCanvas ?: return
        canvas.drawColor(Color.LTGRAY)
        cover?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero-sized view gets no layer, so drawing and sampling wait for a real size.
        if (w <= 0 || h <= 0) return
        // A size change makes a new layer and repaints the cover, so earlier scratches are lost.
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { layerCanvas = Canvas(it) }
        paintCover()
    }

    override fun onDraw(canvas: Canvas) {
        layer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            // Checked only when the finger lifts. The view then becomes GONE and receives no more
            // touches, so the reveal is reported once.
            MotionEvent.ACTION_UP -> if (clearedPart() >= 0.5f) { visibility = GONE; onRevealed() }
        }
        // The whole path since the first touch is redrawn on each event, because the path is never
        // reset.
        layerCanvas?.drawPath(path, eraser)
        invalidate()
        return true
    }

    /** The share of a 10 x 10 sample of the cover that is already transparent. */
    private fun clearedPart(): Float {
        val bmp = layer ?: return 0f
        var clear = 0
        for (i in 0 until 10) for (j in 0 until 10) {
            // Samples the centre of each cell: on a 200-pixel-wide layer, x runs 10, 30, … 190.
            if (Color.alpha(bmp.getPixel(bmp.width * i / 10 + bmp.width / 20, bmp.height * j / 10 + bmp.height / 20)) == 0) clear++
        }
        // With 50 of the 100 samples clear this gives 0.5, enough to reveal.
        return clear / 100f
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        cover = bitmap
        paintCover()
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = DebugLogger.debugLog("ScratchCard", "Cover not loaded ${e?.message}")
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}

/**
 * Scratch card: the container's widgets under a cover showing its asset. State 1 is unscratched;
 * any other state shows the content uncovered. Scratching it open calls dismissConfetti (the
 * page's "scratched" callback). A modal card is shown in a dialog.
 */
class ScratchCardCoroutine(
    context: Context, containerComponent: ContainerComponent, popupContainer: ViewGroup, clickAction: View.OnClickListener?, prVal: Int,
    builder: KinesysUiBuilder, containsPeriod: Boolean, passFailSequentially: Boolean, attr: HashMap<*, *>, currentTaskIndex: Int?,
    renderId: Int?, expColor: JSONObject?, intColor: JSONObject?, splitTest: JSONObject?, dismissConfetti: (() -> Unit)?,
    videoView: JSONObject?, uiImpression: AnyClick, trackImpression: AnyClick, trackEvent: Function5<*, *, *, *, *, Unit>,
    actionStmtRun: Function5<*, *, *, *, *, Unit>, saveActionProps: AnyClick, saveAnalyticsProps: AnyClick, increase: AnyClick6,
    quickBalloon: Int?, taskLoop: Boolean, f: Int, updatedJson: Any, modal: Boolean
) {
    init {
        drawn(builder, containerComponent.id, "Scratchcard Ui ") {
            val asset = containerComponent.props.asset
            val card = FrameLayout(context)
            // The asset is removed from the content's props, so it appears only on the cover.
            val content = ContainerView2(context, containerComponent.props.copy(asset = null), popupContainer, clickAction, containsPeriod)
            card.layoutParams = content.layoutParams
            card.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            @Suppress("UNCHECKED_CAST")
            builder.renderWidgets(
                containsPeriod, passFailSequentially, attr as HashMap<String, String>, currentTaskIndex, renderId, expColor, intColor,
                containerComponent.widgets, splitTest, dismissConfetti, context, content.linearContainer, videoView, uiImpression, trackImpression,
                trackEvent.anyArgs(), actionStmtRun.anyArgs(), saveActionProps, saveAnalyticsProps, increase, quickBalloon, taskLoop, f, false
            )
            DebugLogger.debugLog("ScratchCard", "State $prVal of ${containerComponent.id}: $updatedJson")
            // The reveal callback captures this before it is set. It stays null for a non-modal
            // card, whose reveal only calls dismissConfetti.
            var dialog: Dialog? = null
            if (prVal == 1) {
                val cover = ScratchCover(context) {
                    dismissConfetti?.invoke()
                    // A modal card closes 1.5 s after the reveal.
                    dialog?.let { d -> card.postDelayed({ d.dismiss() }, 1500) }
                }
                card.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Picasso holds a Target only weakly, and the tag is a second reference to the
                // cover from the card.
                card.tag = cover
                // With no asset, the cover stays plain light grey.
                if (!asset.isNullOrEmpty()) Picasso.get().load(AssetUrlBuilder.build(asset)).into(cover)
            }
            if (modal) {
                dialog = Dialog(context).apply {
                    setContentView(card)
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    show()
                }
            } else {
                popupContainer.addView(card)
            }
        }
    }
}

/** One step of a stepper: the step's container with its widgets. */
class StepperCoroutine(
    context: Context, stepperThenBlock: ContainerComponent, ogComponent: JsonObject, containerComponent: ContainerComponent,
    popupContainer: ViewGroup, prVal: Int, currentTaskIndex: Int?, renderId: Int?, actionStmtRun: Function5<*, *, *, *, *, Unit>,
    containsPeriod: Boolean, builder: KinesysUiBuilder, passFailSequentially: Boolean, attr: HashMap<*, *>, expColor: JSONObject?,
    intColor: JSONObject?, splitTest: JSONObject?, dismissConfetti: (() -> Unit)?, videoView: JSONObject?, uiImpression: AnyClick,
    trackImpression: AnyClick, trackEvent: Function5<*, *, *, *, *, Unit>, saveActionProps: AnyClick, saveAnalyticsProps: AnyClick,
    increase: AnyClick6, quickBalloon: Int?, taskLoop: Boolean, f: Int
) {
    init {
        drawn(builder, containerComponent.id, "Step Ui ") {
            DebugLogger.debugLog("Step", "State $prVal of ${ogComponent.get("id")}")
            // A step has no click listener of its own.
            val view = ContainerView2(context, containerComponent.props, popupContainer, null, containsPeriod)
            // Tagged with the stepper's id, not with the step container's own id.
            view.tag = "nudge_${stepperThenBlock.id}"
            @Suppress("UNCHECKED_CAST")
            builder.renderWidgets(
                containsPeriod, passFailSequentially, attr as HashMap<String, String>, currentTaskIndex, renderId, expColor, intColor,
                containerComponent.widgets, splitTest, dismissConfetti, context, view.linearContainer, videoView, uiImpression, trackImpression,
                trackEvent.anyArgs(), actionStmtRun.anyArgs(), saveActionProps, saveAnalyticsProps, increase, quickBalloon, taskLoop, f, false
            )
            // Only steps whose props set hasTransition slide in; the animation is built against
            // the popup container.
            if (containerComponent.props.hasTransition) view.animation = builder.createSlideAnimation(containerComponent.props.transition, popupContainer)
            popupContainer.addView(view)
        }
    }
}
