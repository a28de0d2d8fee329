/*
 * Loads the current user's details JSON from the FontRepository singleton, parses it with Gson
 * into a map and passes it to the caller's callback on the main dispatcher. Any exception along
 * the way is logged and reported through onFailure instead, also on the main thread.
 */
package com.zenmevan.nudgecorev2.core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchUserDetails(onResult: Nudge.NudgeResponseWithData<Map<String, Any>>?) {
    try {
        // With no repository or no user, the uid falls back to an empty string and the fetch is
        // still attempted.
        val uid = FontRepository.getInstance()?.getUserDetails()?.uid  ?:""
        var jsonString:String? = FontRepository.getInstance()?.fetchUserDetailsJson(uid)
        val gson = Gson()
        // A null or empty response yields an empty map, so the caller still gets onSuccess rather
        // than an error.
        val map: Map<String, Any> = if(jsonString != null && jsonString.isNotEmpty()) gson.fromJson(jsonString, object : TypeToken<Map<String, Any>>() {}.type) else emptyMap()
        // client_ext_id is stripped before the map is handed to the caller
        val resultMap = map - "client_ext_id"
        withContext(Dispatchers.Main) {
            onResult?.onSuccess(resultMap)
        }
    } catch (e: Exception) {
        val message = ExceptionFormatter.formatException(e,StringBuilder("Failed to fetch user details: ")).toString()
        val category = SentinelCategory.ApiValidation
        val subCategory = SentinelSubCategory.TRACK
        DebugLogger.errorLog("Nudge",
            message,e
        )
        withContext(Dispatchers.Main) {
            onResult?.onFailure("Failed to fetch user details: ${e.message}")
        }
    }
}
