/*
 * Exercises three SDK pieces under Robolectric: the in-app user-state observer, the
 * rich-notification user-state observer and the inbox JSON converters. Each observer test builds
 * an SdkInstance and feeds it UserStateData built by the state helper. It then checks what the
 * in-app controller or the system notification manager holds afterwards. The inbox test converts
 * InboxData to JSON and checks which messages are kept.
 */
package com.moengage

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MoEngageStrayFilesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Pairs each state with a JSON payload that carries its name, so an observer gets both the
     * enum and the attributes.
     */
    private fun state(s: State) = UserStateData(s, JSONObject().put("state", s.name))

    @Test
    fun inAppObserverHandsIdentityAndLogoutToTheControllerAndIgnoresOtherStates() {
        val instance = SdkInstance("inapp")
        val observer = InAppUserStateObserver(context, instance)
        // Fetched for the same instance the observer was given, so the assertions read the
        // controller that the observer updates.
        val controller = InAppInstanceProvider.getControllerForInstance(instance)
        observer.onStateChange(state(State.USER_IDENTITY_UPDATED))
        // Sent after the identity update; the next assertion shows that an attribute change does
        // not replace the recorded state.
        observer.onStateChange(state(State.USER_ATTRIBUTE_SET))
        assertEquals(State.USER_IDENTITY_UPDATED, controller.currentUser?.state)
        observer.onStateChange(state(State.LOGOUT_STARTED))
        // LOGOUT_STARTED raises loggingOut, and LOGOUT_COMPLETED clears it and becomes the current
        // state.
        assertTrue(controller.loggingOut)
        observer.onStateChange(state(State.LOGOUT_COMPLETED))
        assertFalse(controller.loggingOut)
        assertEquals(State.LOGOUT_COMPLETED, controller.currentUser?.state)
    }

    @Test
    fun richNotificationObserverCleansUpOnLogoutStartOnlyAndLogsFailures() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts one notification, so the counts below show whether a state change removed it.
        manager.notify(7, Notification())
        val observer = RichNotificationUserStateObserver(context, SdkInstance("rich"))
        // LOGOUT_COMPLETED leaves the notification in place; only LOGOUT_STARTED removes it.
        observer.onStateChange(state(State.LOGOUT_COMPLETED))
        assertEquals(1, manager.activeNotifications.size)
        observer.onStateChange(state(State.LOGOUT_STARTED))
        assertEquals(0, manager.activeNotifications.size)

        // A context whose getSystemService always throws; the call below passes only if the
        // observer handles the failure instead of rethrowing it.
        val failing = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any = throw IllegalStateException("no service")
        }
        RichNotificationUserStateObserver(failing, SdkInstance("rich")).onStateChange(state(State.LOGOUT_STARTED))
    }

    @Test
    fun inboxJsonSkipsMessagesThatConvertToNothing() {
        val json = inboxDataToJson(
            InboxData(AccountMeta("app"), listOf(InboxMessage(1, "c1", true, JSONObject()), InboxMessage(2, " ", false, JSONObject())))
        )
        assertEquals("app", json.getJSONObject("accountMeta").getString("appId"))
        val messages = json.getJSONObject("data").getJSONArray("messages")
        assertEquals(1, messages.length())
        assertEquals("c1", messages.getJSONObject(0).getString("campaignId"))
        // The count comes back as a long under unClickedCount.
        assertEquals(3L, unClickedCountToJson(3).getLong("unClickedCount"))
    }
}
