/*
 * Renders the tooltip's content into the given layout and then repositions the popup in timed
 * steps. run hands the content to KinesysUiBuilder and sends every click type back to the owning
 * tooltip. When rendering finishes, the content is hidden. After 50 ms, a layout listener is
 * attached if the tooltip has an arrow. After another 50 ms, the popup is moved to the computed
 * anchor position. After 50 ms more, the content is shown again.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NudgeLayoutBuilder(
    private val anchor: NudgeTooltip.TooltipBuilder,
    private val layout: LinearLayout,
    private val owner: NudgeTooltip
) {
    /**
     * Executes the layout generation and post-alignment steps.
     */
    fun run() {
        // Without a context nothing is rendered, so no realignment is ever scheduled.
        val context = anchor.context ?: return

        // All six click handlers pass only id, type and target to the owner, dropping targetType
        // and interactionId. The other arguments come from NudgeFlowManager's store.
        KinesysUiBuilder().generateUi(
            uiComponents = anchor.content.toString(),
            context = context,
            containerView = layout,
            buttonClickHandler = { id, type, target, targetType, interactionId ->
                DebugLogger.debugLog("Button Clicked", type)
                owner.handleButtonClick(id, type, target)
            },
            textClickHandler = { id, type, target, targetType, interactionId ->
                owner.handleButtonClick(id, type, target)
            },
            imageClickHandler = { id, type, target, targetType, interactionId ->
                owner.handleButtonClick(id, type, target)
            },
            containerClickHandler = { id, type, target, targetType, interactionId ->
                owner.handleButtonClick(id, type, target)
            },
            timerClickHandler = { id, type, target, targetType, interactionId ->
                owner.handleButtonClick(id, type, target)
            },
            swipeClickHandler = { id, type, target, targetType, interactionId ->
                owner.handleButtonClick(id, type, target)
            },
            isAsync = true,
            onUIRendered = { hideAndRealign() },
            templateData = NudgeFlowManager.nudgeStore.getFwiData(),
            _rootId = NudgeFlowManager.nudgeStore.getRootNudge(),
            _rootName = NudgeFlowManager.nudgeStore.getNudgeName(),
            _taskId = NudgeFlowManager.nudgeStore.getFlowId(),
            _taskName = NudgeFlowManager.nudgeStore.getScreenTitle(),
            rootJson = NudgeFlowManager.nudgeStore.getFlowData()
        )
    }

    /**
     * Hides content and schedules arrow realignment after short delay.
     */
    private fun hideAndRealign() {
        // Using the main looper makes the delayed realignment run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // Visibility is restored only in updatePopupPosition. If the popup is not showing there,
        // the content stays invisible.
        owner.contentLayout!!.visibility = View.INVISIBLE
        // The steps add up to about 150 ms between render and reveal: 50 ms here, 50 ms in
        // realignArrow, and 50 ms before showing.
        handler.postDelayed({ realignArrow(owner) }, 50)
    }

    /**
     * Realigns the arrow after layout update.
     */
    private fun realignArrow(tooltip: NudgeTooltip) {
        DebugLogger.debugLog("Location 101", "Arrow Layout Changes ${tooltip.popupWindow.width},${tooltip.popupWindow.height}")

        tooltip.anchorView!!.viewTreeObserver
        // The listener is added again on each call, so repeated renders register it repeatedly.
        if (tooltip.arrowView != null) {
            tooltip.contentLayout!!.viewTreeObserver.addOnGlobalLayoutListener(tooltip.layoutListener)
        }

        // The outer coroutine waits 50 ms, then queues the position update as a separate Main
        // task.
        CoroutineScope(Dispatchers.Main).launch {
            delay(50)
            CoroutineScope(Dispatchers.Main).launch {
                updatePopupPosition(tooltip)
            }
        }
    }

    /**
     * Updates the popup position and shows its content after a short delay.
     */
    private fun updatePopupPosition(tooltip: NudgeTooltip) {
        // Coordinates are truncated by toInt, so an x of 120.7 places the popup at 120.
        val location = tooltip.computeAnchorPosition()

        DebugLogger.debugLog("Location 101", "Arrow Layout Changes x n y ${location.x.toInt()},${location.y.toInt()}")

        // A popup that is not showing is left untouched.
        if (tooltip.popupWindow.isShowing) {
            try {
                // Width and height are passed back unchanged, so only the position moves.
                tooltip.popupWindow.update(
                    location.x.toInt(),
                    location.y.toInt(),
                    tooltip.popupWindow.width,
                    tooltip.popupWindow.height
                )

                // The wait runs off the main thread, and the visibility change is switched back to
                // Main because views must be touched on the UI thread.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(50)
                    CoroutineScope(Dispatchers.Main).launch {
                        tooltip.popupWindow.contentView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // If update throws, the error is logged and the content is never made visible.
                DebugLogger.errorLog("Error", e.toString(), e)
            }
        }
    }
}
