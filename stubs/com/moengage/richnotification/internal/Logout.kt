// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.richnotification.internal

import android.app.NotificationManager
import android.content.Context
import com.moengage.core.internal.model.SdkInstance

/** On logout the rich notifications shown for the old user are taken down. */
public fun handleLogout(context: Context, sdkInstance: SdkInstance) {
    sdkInstance.logger.log { "handleLogout(): cancelling notifications" }
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
}
