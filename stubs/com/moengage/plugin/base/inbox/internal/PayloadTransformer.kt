// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.plugin.base.inbox.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.inbox.core.model.InboxMessage
import org.json.JSONObject

internal val logger: Logger = Logger("MoEInboxPlugin")

internal class PayloadTransformer {
    /** A message with no campaign id can't be shown to the host, so it converts to nothing. */
    fun inboxMessageToJson(message: InboxMessage): JSONObject? {
        if (message.campaignId.isBlank()) return null
        return JSONObject()
            .put("id", message.id)
            .put("campaignId", message.campaignId)
            .put("isClicked", message.isClicked)
            .put("payload", message.payload)
    }
}
