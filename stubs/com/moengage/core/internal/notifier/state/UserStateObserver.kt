// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.core.internal.notifier.state

public interface UserStateObserver {
    public fun onStateChange(data: UserStateData)
}
