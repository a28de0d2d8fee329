/*
 * One Robolectric test feeds four user states in order to both observers of one SDK instance.
 * After each state it prints the in-app controller's current user state and its logging-out flag,
 * so the effect of each transition shows. It then builds an inbox of two messages and prints its
 * JSON and an unclicked count.
 */
package com.zenmevan.example.moengage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.observers.InAppUserStateObserver
import com.moengage.inbox.core.model.AccountMeta
import com.moengage.inbox.core.model.InboxData
import com.moengage.inbox.core.model.InboxMessage
import com.moengage.plugin.base.inbox.internal.inboxDataToJson
import com.moengage.plugin.base.inbox.internal.unClickedCountToJson
import com.moengage.richnotification.internal.observers.RichNotificationUserStateObserver
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host SDK's part for the three com.moengage files: it registers the two user-state observers of an
 * SDK instance, walks a user through identify, an attribute change and a logout, and serialises an inbox.
 * Run: mvn -B test -Dtest=MoEngageHostExample
 */
@RunWith(RobolectricTestRunner::class)
class MoEngageHostExample {
    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        val instance = SdkInstance("example-app")
        // Every state goes to both observers, the in-app one first.
        val observers = listOf(InAppUserStateObserver(context, instance), RichNotificationUserStateObserver(context, instance))
        // The controller is taken once for this instance, so each printed line reflects the states
        // applied so far.
        val controller = InAppInstanceProvider.getControllerForInstance(instance)
        for (state in listOf(State.USER_UNIQUE_ID_SET, State.USER_ATTRIBUTE_SET, State.LOGOUT_STARTED, State.LOGOUT_COMPLETED)) {
            // Every state carries the same uid payload.
            val data = UserStateData(state, JSONObject().put("uid", "u-1"))
            observers.forEach { it.onStateChange(data) }
            println("$state -> in-app user=${controller.currentUser?.state} loggingOut=${controller.loggingOut}")
        }
        val inbox = InboxData(
            AccountMeta("example-app"),
            listOf(InboxMessage(1, "c-1", false, JSONObject().put("title", "Hi")), InboxMessage(2, "", true, JSONObject()))
        )
        // Printed with two-space indentation.
        println(inboxDataToJson(inbox).toString(2))
        // An unclicked count of 1.
        println(unClickedCountToJson(1))
    }
}
