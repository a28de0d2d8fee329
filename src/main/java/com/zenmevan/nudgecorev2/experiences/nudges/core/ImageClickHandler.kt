/*
 * Sends image clicks to CoachmarkNudge.handleClick, the same path the other click handlers here
 * use.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class ImageClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val isExpanded: Ref.BooleanRef
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(imageId: String, clicktype: String, target: String, actionIndex: Int, flag: Boolean?) {
        // overlayView is checked first and then passed as non-null; a null overlay means the image
        // click is ignored.
        if (nudge.overlayView != null) {
            nudge.handleClick(
                clicktype,
                imageId,
                target,
                container,
                isExpanded.element,
                overlayView = nudge.overlayView!!
            )
        }
    }
}
