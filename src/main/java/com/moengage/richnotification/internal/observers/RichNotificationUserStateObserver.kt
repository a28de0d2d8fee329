/*
 * Runs rich-notification logout cleanup when the core SDK reports that logout has started, and
 * ignores every other user state.
 */
package com.moengage.richnotification.internal.observers

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.richnotification.internal.handleLogout

public class RichNotificationUserStateObserver(
  private val context: Context,
  private val sdkInstance: SdkInstance
) : UserStateObserver {

  private val tag = "RichPush_5.2.0_RichNotificationUserStateObserver"

  override fun onStateChange(data: UserStateData) {
    // Errors, including those from the cleanup, are logged and swallowed so they never propagate
    // back to the notifier.
    try {
      sdkInstance.logger.log {
        "$tag onStateChange() : $data"
      }

      // Only the start of logout is handled; logout completion falls into the no-op branch.
      when (data.state) {
        State.LOGOUT_STARTED -> handleLogout(context, sdkInstance)
        else -> {
          // no-op
        }
      }
    } catch (t: Throwable) {
      sdkInstance.logger.log(1, t) {
        "$tag onStateChange() : "
      }
    }
  }
}
