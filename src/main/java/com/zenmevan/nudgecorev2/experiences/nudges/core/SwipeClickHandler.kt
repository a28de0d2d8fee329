/*
 * Delivers swipe events through the click path, calling CoachmarkNudge.handleClick with the swipe
 * id as the element id.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class SwipeClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(swipeId: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        // Swipes are ignored until the nudge has an overlay view; the expanded state comes from
        // the shared reference at swipe time.
        if (nudge.overlayView != null) {
            nudge.handleClick(
                clicktype,
                swipeId,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
