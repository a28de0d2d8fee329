/*
 * Posts the init track payload as JSON to the track endpoint, with apikey, platform and SDK
 * version headers from the cache. When refresh tokens are enabled, it adds a token from
 * NudgeTokenManager as Authorization. The response goes to a TrackInitCallback that shares the
 * same cache, and that callback may start a config update.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TrackInitRequest(
    private val payload: Map<String, Any>,
    private val cache: FontRepository
) {

    suspend fun send() {
        val client = ApiRequests.client // Get instance
        val gson = Gson()
        val json = gson.toJson(payload)

        val requestBody = json.toRequestBody("application/json".toMediaTypeOrNull())

        var request : Request? = null

        if(!NudgeSessionData.isRefreshTokenEnable) {
            // The placeholder URL is replaced by the url call below, because OkHttp keeps the last
            // URL set.
            val rawRequest = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", cache.apiKey)
                .url("https://default.base.url") // placeholder
                .addHeader("p", cache.platform.toString())
            rawRequest.addHeader("sdk-ver", cache.sdkVersions["core"].toString())

            request = rawRequest
                .url(NudgeSessionData.baseUrl + "track")
                .tag("Track (INIT)")
                .post(requestBody)
                .build()
        } else {
            // With refresh tokens enabled the request is only sent once a valid token is available
            val token = NudgeTokenManager.getValidToken("init")
            // Logs the token value, or null, before the check.
            DebugLogger.debugLog("token init", "${token}")
            // Without a token nothing is sent and no callback runs, so this init makes no config
            // version check.
            if (token == null) return

            val rawRequest = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", cache.apiKey)
                .url("https://default.base.url") // placeholder
                .addHeader("p", cache.platform.toString())
            rawRequest.addHeader("sdk-ver", cache.sdkVersions["core"].toString())

            // Rebuilding copies the shared headers before Authorization is added.
            request = rawRequest.build().newBuilder()
                .url(NudgeSessionData.baseUrl + "track")
                .tag("Track (INIT)")
                .addHeader("Authorization", token)
                .post(requestBody)
                .build()
        }

        // Both branches assign request, so it is never null here.
        ApiRequests.sendRequest(request, "Track (INIT)", TrackInitCallback(
            cache
        ))
    }
}
