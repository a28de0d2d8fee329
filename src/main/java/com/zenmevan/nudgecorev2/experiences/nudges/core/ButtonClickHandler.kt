/*
 * Turns a button click callback into a CoachmarkNudge.handleClick call, passing the nudge's
 * current overlay and expanded state.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class ButtonClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(buttonId: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        // Clicks that arrive while no overlay view exists are ignored; isExpanded is read at click
        // time, so later changes to the shared reference are seen.
        if (nudge.overlayView != null) {
            nudge.handleClick(
                clicktype,
                buttonId,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
