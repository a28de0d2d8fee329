/*
 * Forwards a container click to SpotlightManager.handleClick as click type, container id, target
 * and the Ref's current element, ignoring position and flag.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

class ContainerClickTrackingLambda(private val spotlight: SpotlightManager, private val container: Ref.ObjectRef<ViewGroup>) : (String, String, String, Int, Boolean) -> Unit {
    override fun invoke(containerId: String, clicktype: String, target: String, position: Int, flag: Boolean) {
        spotlight.handleClick(clicktype,containerId,target, container.element)
    }
}
