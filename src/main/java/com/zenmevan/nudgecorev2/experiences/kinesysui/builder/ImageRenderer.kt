/*
 * Renders an image component. ImageComponentView builds the view from the component, the parent
 * container and the listener held in the Ref box. The view gets a slide animation when
 * props.hasTransition is set and is then added to the parent. Failures are logged, and the
 * component id is afterwards removed from the helper's pending list.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ImageComponentView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref

internal class ImageRenderer(
    private val context: Context,
    private val component: ImageComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val helper: KinesysUiBuilder
) {
    fun render() {
        try {
            val view = ImageComponentView(
                context,
                component,
                container,
                clickListenerRef.element,
            ).build()
            // The animation is attached before addView, the reverse of ContainerRenderer's order,
            // so a failure here leaves nothing attached.
            if (component.props.hasTransition) {
                view.animation = helper.createSlideAnimation(
                    component.props.transition,
                    container
                )
            }
            DebugLogger.debugLog("imagealignment",component.props.verAlignment)
            container.addView(view)
            container.requestLayout()
        } catch (err: Exception) {
            // Errors from this image renderer are logged under the prefix Copy Ui.
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(err, TextBuilders.startBuilder("Copy Ui ")),
            )
        }
        // Runs after a failure too (logged above), so the id never stays pending.
        helper.removePending(component.id)
    }
}
