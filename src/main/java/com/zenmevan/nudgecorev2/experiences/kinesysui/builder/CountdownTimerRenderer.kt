/*
 * Renders a countdown timer component. It builds a CountdownTimerView, configures it from the
 * timer props against the parent container and gives it a slide animation when the props ask for
 * one. Only then is the view added to the parent and laid out again. Errors are logged, and the
 * timer id is then removed from the helper's pending list.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.CountdownTimerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONObject

internal class CountdownTimerRenderer(
    private val context: Context,
    private val timer: CountdownTimer,
    private val helper: KinesysUiBuilder,
    private val container: ViewGroup,
    private val dataJson: JSONObject?,
    private val clickListener: View.OnClickListener?,
) {
    fun render() {
        try {
            DebugLogger.debugLog("CTIMMER", "3")
            // Because addView comes last, a failure in configure or in the animation leaves the
            // view unattached.
            val countdownView = CountdownTimerView(context)
            // The click listener is only attached when data is present
            if (dataJson == null) {
                countdownView.configure(timer.props, container, null)
            } else {
                countdownView.configure(timer.props, container, clickListener)
            }
            // Unlike ContainerRenderer, the animation is set here before the view is added.
            if (timer.props.hasTransition) {
                countdownView.animation = helper.createSlideAnimation(
                    timer.props.transition,
                    container
                )
            }
            container.addView(countdownView)
            container.requestLayout()
        } catch (err: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(err, TextBuilders.startBuilder("CountdownTimer Ui ")),
            )
        }
        // Runs after a failure too (logged above), so the id never stays pending.
        helper.removePending(timer.id)
    }
}
