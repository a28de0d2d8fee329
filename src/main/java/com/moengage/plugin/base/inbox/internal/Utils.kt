/*
 * Turns inbox query results into JSON for the plugin bridge. Account metadata sits at the top
 * level, and the messages, with a fixed platform tag, are nested under "data".
 */
package com.moengage.plugin.base.inbox.internal

import com.moengage.inbox.core.model.InboxData
import com.moengage.inbox.core.model.InboxMessage
import com.moengage.plugin.base.internal.accountMetaToJson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val UN_CLICKED_COUNT = "unClickedCount"
private val tag = "MoEInboxPlugin_4.2.0_Utils"

@Throws(JSONException::class)
public fun unClickedCountToJson(count: Long): JSONObject {
    return JSONObject().apply { put(UN_CLICKED_COUNT, count) }
}

public fun inboxDataToJson(data: InboxData): JSONObject {
    return JSONObject()
        .put("accountMeta", accountMetaToJson(data.accountMeta))
        .put(
            "data",
            JSONObject()
                .put("messages", serialiseInboxMessages(data.inboxMessages))
                .put("platform", "android")
        )
}

public fun serialiseInboxMessages(messages: List<InboxMessage>): JSONArray {
    val jsonArray = JSONArray()
    try {
        logger.log { "$tag serialiseInboxMessages(): preparing to serialise messages." }
        messages.forEach {
            // A new transformer is created for each message, and messages it maps to null are left
            // out of the array.
            PayloadTransformer().inboxMessageToJson(it)?.let { msgJson ->
                jsonArray.put(msgJson)
            }
        }
    } catch (t: Throwable) {
        logger.log(1, t) { "$tag serialiseInboxMessages(): " }
    }

    return jsonArray
}
