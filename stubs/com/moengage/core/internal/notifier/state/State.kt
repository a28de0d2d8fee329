// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.core.internal.notifier.state

public enum class State {
    USER_UNIQUE_ID_SET,
    USER_IDENTITY_SET,
    USER_IDENTITY_UPDATED,
    USER_ATTRIBUTE_SET,
    LOGOUT_STARTED,
    LOGOUT_COMPLETED
}
