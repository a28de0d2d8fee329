/*
 * Builds and sends the PUT request that identifies the user. The property map becomes a Gson JSON
 * body, and the headers carry the API key, platform and core SDK version. When refresh tokens are
 * enabled, a token from NudgeTokenManager is added as Authorization. The response goes to an
 * IdentifyCallback built from the repository, the listener and the referral code.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.IdGenerator
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

//Sending Request to Identify The User
suspend fun sendIdentifyRequest(
    propertyMap: Map<String, Any?>,
    repository: FontRepository,
    nudgeResponse: Nudge.NudgeResponse?,
    referralCode: String?
) {
    val jsonData = Gson().toJson(propertyMap)
    val mediaType = "application/json".toMediaTypeOrNull()
    val body = jsonData.toRequestBody(mediaType)
    DebugLogger.debugLog("BaseUrl", NudgeSessionData.baseUrl + "identify")
    val request: Request?

    if (!NudgeSessionData.isRefreshTokenEnable == true) {
        // The later url call replaces the placeholder, so the request goes to the identify path
        // under the base URL.
        request = Request.Builder()
            .addHeader("Content-Type", "application/json")
            .addHeader("apikey", repository.apiKey.toString())
            .url("https://default.base.url")
            .addHeader("p", repository.platform.toString())
            .addHeader("sdk-ver", repository.sdkVersions["core"].toString())
            .url(NudgeSessionData.baseUrl + "identify")
            .tag("Identifier")
            .put(body)
            .build()

    } else {
        val jwToken = NudgeTokenManager.getValidToken("identify")
        // With no valid token the request stays null, nothing is sent, and IdentifyCallback never
        // runs, so nudgeResponse gets no reply.
        request = if (jwToken == null) {
            null
        } else {
            // The placeholder url lets the intermediate build() succeed, since OkHttp requires a
            // url. newBuilder then sets the identify endpoint and the token.
            Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", repository.apiKey.toString())
                .url("https://default.base.url")
                .addHeader("p", repository.platform.toString())
                .addHeader("sdk-ver", repository.sdkVersions["core"].toString())
                .build().newBuilder()
                .url(NudgeSessionData.baseUrl + "identify")
                .tag("Identifier")
                .addHeader("Authorization", jwToken)
                .put(body)
                .build()
        }
    }

    IdGenerator.generate()
    if (request != null) {
        ApiRequests.sendRequest(
            request,
            "Identifier",
            IdentifyCallback(repository, nudgeResponse, referralCode)
        )
    }
}
