// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.inbox.core.model

import org.json.JSONObject

public data class AccountMeta(public val appId: String)

/** One inbox message: its id, campaign, whether it was clicked, and its payload. */
public data class InboxMessage(
    public val id: Long,
    public val campaignId: String,
    public val isClicked: Boolean,
    public val payload: JSONObject
)

public data class InboxData(public val accountMeta: AccountMeta, public val inboxMessages: List<InboxMessage>)
