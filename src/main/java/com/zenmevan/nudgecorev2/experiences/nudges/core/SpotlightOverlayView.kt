/*
 * A view that dims everything except a rounded hole over targetRect, and routes touches by whether
 * they fall inside that rectangle. onDraw builds the tinted paint and clips out the hole.
 * onTouchEvent uses the three nullable flags to decide whether to call dismissFunction and whether
 * to consume the touch.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.view.MotionEvent
import android.view.View
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils

class SpotlightOverlayView(
    context: Context,
    private val targetRect: Rect,
    private val overlayColor: String,
    private val overlayAlpha: Int,
    private val dismissFunction: () -> Unit,
    var dismissOutside: Boolean?,
    var interactiveTarget: Boolean?,
    var dismissTarget: Boolean?,
    var targetRoundness: Float,
) : View(context) {

    private val paint = Paint().apply { isAntiAlias = true }

    @SuppressLint("UseKtx")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // overlayAlpha is treated as a percentage; for example 50 gives (50*255)/100 = 127 after
        // integer division.
        val alpha = (overlayAlpha * 255) / 100

        val color = ColorParser.parseColor(overlayColor)
        val redComponent = Color.red(color)
        val greenComponent = Color.green(color)
        val blueComponent = Color.blue(color)
        val rgbValues = Triple(redComponent, greenComponent, blueComponent)
        val (red, green, blue) = rgbValues

        paint.color = android.graphics.Color.argb(alpha, red, green, blue)

        // The roundness is truncated to Int before scaling, so a fractional radius such as 8.7 is
        // scaled as 8.
        val parsedRoundness = ScaleUtils.scaleWidth(targetRoundness.toInt(), context, false).toFloat()
        val roundedRectPath = Path().apply {
            val cornerRadius = floatArrayOf(
                parsedRoundness, parsedRoundness,
                parsedRoundness, parsedRoundness,
                parsedRoundness, parsedRoundness,
                parsedRoundness, parsedRoundness
            )
            addRoundRect(
                RectF(targetRect),
                cornerRadius,
                Path.Direction.CW
            )
        }

        canvas.save()

        // DIFFERENCE clipping leaves out the rounded rect, so drawPaint fills only the area around
        // the target; save and restore stop the clip from affecting later drawing.
        canvas.clipPath(roundedRectPath, Region.Op.DIFFERENCE)

        canvas.drawPaint(paint)

        canvas.restore()

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (targetRect.contains(event.x.toInt(), event.y.toInt())) {
            // A null interactiveTarget does not count as false here, so dismissOutside alone
            // dismisses inside the target only when interactiveTarget is explicitly false.
            if (dismissTarget == true || (dismissOutside == true && interactiveTarget == false)){
                dismissFunction()
            }
            // When interactiveTarget is true this returns false, letting the touch reach views
            // beneath; null or false consumes it.
            return interactiveTarget != true
        } else {
            DebugLogger.debugLog("OverlayView", "Touch event outside targetRect")
            if (dismissOutside == true) {
                dismissFunction()
            }
            return true
        }
    }
}
