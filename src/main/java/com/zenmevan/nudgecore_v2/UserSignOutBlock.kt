/*
 * Signs the current user out through the Nudge SDK.
 */
package com.zenmevan.nudgecore_v2

import com.zenmevan.nudgecorev2.core.Nudge

internal class UserSignOutBlock {
    suspend fun execute() {
        Nudge.getInstance().userSignOut()
    }
}
