// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.core.internal.notifier.state

import org.json.JSONObject

/** A user-state change: the state reached, and the user's data where the state carries it. */
public data class UserStateData(public val state: State, public val data: JSONObject?)
