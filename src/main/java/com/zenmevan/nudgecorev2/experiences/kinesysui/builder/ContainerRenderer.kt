/*
 * Renders one container component. A ContainerView2 is built from the component props and the
 * parent container, and its inner linearContainer is filled with the child widgets through
 * KinesysUiBuilder.renderWidgets. The view is then attached to the parent and gets a slide
 * animation when the props ask for one. The companion entry point boxes the click listener and
 * animation id in Ref.ObjectRef holders, maps its arguments onto the constructor and calls render
 * at once. Errors are logged rather than thrown, and the component id is then removed from the
 * helper's pending list.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.HashMap

/**
 * Constructor positions do not line up with renderContainer's names: isParentActionable arrives as
 * enabled, parentContainerIndexId as tagId, attributesJson as dataJson, settingsJson as
 * parentJson, experienceVars as extraJson, campaignVars as layoutJson, isStatefulContainer as
 * isSticky and containerIndex as indexpos.
 */
internal class ContainerRenderer(
    private val component: ContainerComponent,
    private val context: Context,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val enabled: Boolean,
    private val helper: KinesysUiBuilder,
    private val showTransition: Boolean,
    private val attributes: java.util.HashMap<String, String>,
    private val idRef: Ref.ObjectRef<Int?>,
    private val tagId: Int?,
    private val dataJson: JSONObject?,
    private val parentJson: JSONObject?,
    private val extraJson: JSONObject?,
    private val onDismiss: (() -> Unit)?,
    private val layoutJson: JSONObject?,
    private val onTrackEvent: AnyClick,
    private val onTrackClick: AnyClick,
    private val onTrackView: AnyClick,
    private val onTrackImpression: AnyClick,
    private val onTrackScroll: AnyClick,
    private val onTrackClose: AnyClick,
    private val onTrackPayload: AnyClick6,
    private val index: Int?,
    private val isSticky: Boolean,
    private val indexpos: Int
) {
    /**
     * Click handlers go through anyArgs in the order button, text, image, container, timer, swipe,
     * bind, so onButtonClick becomes onTrackEvent and onBind becomes onTrackPayload; reordering
     * either list rewires the tracking callbacks.
     */
    companion object {
        /** Builds the container of addContainer and renders it. */
        fun renderContainer(
            containerIndex: Int, context: Context, parentContainer: ViewGroup, kinesysUiBuilder: KinesysUiBuilder,
            containerComponent: ContainerComponent, clickListener: View.OnClickListener?, onButtonClick: Function5<*, *, *, *, *, Unit>,
            onTextClick: Function5<*, *, *, *, *, Unit>, onImageClick: Function5<*, *, *, *, *, Unit>, onContainerClick: Function5<*, *, *, *, *, Unit>,
            onTimerClick: Function5<*, *, *, *, *, Unit>, onSwipeClick: Function5<*, *, *, *, *, Unit>, onBind: Function6<*, *, *, *, *, *, Unit>,
            onDismissNudge: (() -> Unit)?, parentContainerIndex: Int?, parentContainerIndexId: Int?, animationRefId: Int?,
            isAnimationEnabled: Boolean, storageVarsJson: HashMap<String, String>, attributesJson: JSONObject?, settingsJson: JSONObject?,
            experienceVars: JSONObject?, campaignVars: JSONObject?, isParentActionable: Boolean, isStatefulContainer: Boolean
        ) = ContainerRenderer(
            containerComponent, context, parentContainer, Ref.ObjectRef<View.OnClickListener?>().apply { element = clickListener },
            isParentActionable, kinesysUiBuilder, isAnimationEnabled, storageVarsJson, Ref.ObjectRef<Int?>().apply { element = animationRefId },
            parentContainerIndexId, attributesJson, settingsJson, experienceVars, onDismissNudge, campaignVars, onButtonClick.anyArgs(),
            onTextClick.anyArgs(), onImageClick.anyArgs(), onContainerClick.anyArgs(), onTimerClick.anyArgs(), onSwipeClick.anyArgs(),
            onBind.anyArgs(), parentContainerIndex, isStatefulContainer, containerIndex
        ).render()
    }

    fun render() {
        try {
            DebugLogger.debugLog("CONTAINER ID",component.id)
            // The view receives the listener held in clickListenerRef at this moment, so assigning
            // a new element to the ref afterwards does not reach this view.
            val containerView = ContainerView2(context, component.props, container, clickListenerRef.element, enabled)
            // The tag is nudge_ followed by the id, e.g. id abc gives nudge_abc.
            containerView.tag = "nudge_${component.id}"
            // Build the child widgets inside the container view
            helper.renderWidgets(enabled, showTransition, attributes, idRef.element, tagId, dataJson, parentJson, component.widgets, extraJson, onDismiss, context, containerView.linearContainer, layoutJson,
                onTrackEvent, onTrackClick, onTrackView,onTrackImpression, onTrackScroll, onTrackClose,onTrackPayload,index,isSticky,indexpos, false
            )
            // The children were rendered into containerView.linearContainer while it was still
            // detached, so the whole subtree joins the parent in this one addView.
            container.addView(containerView)
            container.requestLayout()
            // The animation is set only after addView, so if createSlideAnimation throws, the view
            // stays attached without animation and the error is logged below.
            if(component.props.hasTransition){
                containerView.animation = helper.createSlideAnimation(component.props.transition,container)
            }
        } catch (err: Exception) {
            DebugLogger.logWithSentinel(
                "KINESYS",
                ExceptionFormatter.formatException(err, TextBuilders.startBuilder("Container Ui ")),
            )
        }
        // Runs after a failure too (logged above), so the id never stays pending.
        helper.removePending(component.id)
    }
}
