/*
 * A shared no-op callback for wherever a () -> Unit is required.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

internal object EmptyCallback : () -> Unit {
    override fun invoke() {
        // Empty callback
    }
}
