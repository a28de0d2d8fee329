package com.zenmevan.nudgecorev2.repository

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives each task of a track reply with the reply's rewards and the task's status entry.
 */
interface JsonResponseListener {
    fun onSuccess(data: JSONObject, rewards: JSONArray?, status: JSONObject?)
    fun onSomethingWentWrong(message: String)
}
