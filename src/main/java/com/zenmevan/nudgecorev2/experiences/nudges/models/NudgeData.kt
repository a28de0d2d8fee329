/*
 * Pairs a size string with the nudge's JSON payload; both fields stay mutable.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.models

import org.json.JSONObject

data class NudgeData(var size: String, var nudge: JSONObject)
