/*
 * Passes text clicks to CoachmarkNudge.handleClick along with the container and the expanded state
 * from a shared reference.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class TextClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(textId: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        // A missing overlay view makes the click a no-op; handleClick expects the click type first
        // and the text id second.
        if (nudge.overlayView != null) {
            nudge.handleClick(
                clicktype,
                textId,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
