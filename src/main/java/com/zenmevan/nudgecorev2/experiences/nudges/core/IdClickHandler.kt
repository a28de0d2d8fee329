/*
 * Forwards clicks identified by a generic id to CoachmarkNudge.handleClick together with the
 * container and current expanded state.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class IdClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(id: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        // Without an overlay view the click has no effect; the expanded flag is read from the
        // shared reference on each call.
        if (nudge.overlayView != null) {
            nudge.handleClick(
                clicktype,
                id,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
