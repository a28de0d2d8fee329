// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.plugin.base.internal

import com.moengage.inbox.core.model.AccountMeta
import org.json.JSONObject

public fun accountMetaToJson(accountMeta: AccountMeta): JSONObject = JSONObject().put("appId", accountMeta.appId)
