/*
 * Records a named event with its properties through the Nudge SDK's track call, passing both
 * unchanged.
 */
package com.zenmevan.nudgecore_v2

import com.zenmevan.nudgecorev2.core.Nudge
import java.util.HashMap

internal class TrackBlock(
    private val name: String,
    private val props: HashMap<String, Any>
) {
    suspend fun execute() {
        Nudge.getInstance().track(name, props)
    }
}
