/*
 * Forwards user-identity and logout events from the core SDK's user-state notifier to the in-app
 * controller of the same SDK instance. Each handled state looks up the controller through
 * InAppInstanceProvider at call time instead of caching it. Every other state is ignored.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.inapp.internal.InAppInstanceProvider
import org.json.JSONException

public class InAppUserStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    UserStateObserver {

    private val tag = "InApp_8.8.1_InAppUserStateObserver"

    @Throws(JSONException::class)
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log { "$tag onStateChange(): data: $data" }

        // Identity changes pass the full event data on. Logout start passes only the context,
        // while logout completion passes the data again.
        when (data.state) {
            State.USER_UNIQUE_ID_SET,
            State.USER_IDENTITY_SET,
            State.USER_IDENTITY_UPDATED -> {
                InAppInstanceProvider
                    .getControllerForInstance(sdkInstance)
                    .onUserStateChange(context, data)
            }

            State.LOGOUT_STARTED -> {
                InAppInstanceProvider
                    .getControllerForInstance(sdkInstance)
                    .onLogout(context)
            }

            State.LOGOUT_COMPLETED -> {
                InAppInstanceProvider
                    .getControllerForInstance(sdkInstance)
                    .onLogoutComplete(context, data)
            }

            else -> return
        }
    }
}
