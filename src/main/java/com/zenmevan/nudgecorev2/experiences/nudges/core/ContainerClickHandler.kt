/*
 * Routes container clicks to CoachmarkNudge.handleClick, supplying the container view and the
 * expanded flag held in a shared reference.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class ContainerClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(containerId: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        if (nudge.overlayView != null) {
            // handleClick takes the click type before the container id, the reverse of invoke's
            // order; nothing happens while overlayView is null.
            nudge.handleClick(
                clicktype,
                containerId,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
