/*
 * Renders a container component as a BackgroundTargetView. Unlike ContainerRenderer, it does not
 * call renderWidgets itself: the child widgets, the seven tracking callbacks and the helper's
 * compiledJson and configJson are handed straight to that view. The view is added to the parent
 * and laid out again, and it gets a slide animation when props.hasTransition is true. Errors are
 * logged under ScrollContainer Ui, and the component id is then removed from the helper's pending
 * list.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BackgroundTargetView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.HashMap

internal class ScrollContainerRenderer(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val enabled: Boolean,
    private val idRef: Ref.ObjectRef<Int?>,
    private val showTransition: Boolean,
    private val helper: KinesysUiBuilder,
    private val index: Int,
    private val onTrackEvent: AnyClick,
    private val onTrackClick: AnyClick,
    private val onTrackView: AnyClick,
    private val onTrackImpression: AnyClick,
    private val onTrackScroll: AnyClick,
    private val onTrackClose: AnyClick,
    private val onTrackPayload: AnyClick6,
    private val dataJson: JSONObject?,
    private val extraJson: JSONObject?,
    private val attributes: HashMap<String, String>,
) {
    fun render() {
        try {
            // The listener is read from its Ref now, and compiledJson and configJson are read from
            // the helper on each render, so the view gets whatever the helper holds at this
            // moment.
            val scrollView = BackgroundTargetView(context,
                component.props, container,
                clickListenerRef.element, enabled,
                component.widgets, showTransition,
                helper.compiledJson, index, onTrackEvent, onTrackClick, onTrackView, onTrackImpression, onTrackScroll,onTrackClose,onTrackPayload, helper.configJson, dataJson, extraJson, attributes
            )
            container.addView(scrollView)
            container.requestLayout()
            DebugLogger.debugLog("UI", "Rendered ${component.id}")

            // The animation is set after addView and the debug log, so a throw from
            // createSlideAnimation leaves an attached view without animation.
            if(component.props.hasTransition){
                scrollView.animation = helper.createSlideAnimation(component.props.transition,container)
            }
        } catch (err: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(err, TextBuilders.startBuilder("ScrollContainer Ui ")),
            )
        }
        // Runs after a failure too (logged above), so the id never stays pending.
        helper.removePending(component.id)
    }
}
