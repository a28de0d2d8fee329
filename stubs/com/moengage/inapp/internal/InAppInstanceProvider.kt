// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData

/** The in-app controller of one SDK instance: keeps the user it shows in-apps for. */
public class InAppController {
    public var currentUser: UserStateData? = null
        private set
    public var loggingOut: Boolean = false
        private set

    public fun onUserStateChange(context: Context, data: UserStateData) {
        currentUser = data
    }

    public fun onLogout(context: Context) {
        loggingOut = true
    }

    public fun onLogoutComplete(context: Context, data: UserStateData) {
        loggingOut = false
        currentUser = data
    }
}

public object InAppInstanceProvider {
    private val controllers = mutableMapOf<String, InAppController>()

    public fun getControllerForInstance(sdkInstance: SdkInstance): InAppController =
        synchronized(controllers) { controllers.getOrPut(sdkInstance.appId) { InAppController() } }
}
