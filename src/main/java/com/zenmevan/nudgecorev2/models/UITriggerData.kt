package com.zenmevan.nudgecorev2.models

import org.json.JSONArray

/** A root that an event opens directly, without a track call. */
data class UITriggerData(val taskId: String?, val rewards: JSONArray?, val rootID: String?)
