/*
 * Serializes a lead payload to JSON and posts it to the referral/lead endpoint, with apikey,
 * platform and SDK version headers taken from the cache. When refresh tokens are enabled, it first
 * asks NudgeTokenManager for a token and sends it as Authorization. Otherwise it sends the request
 * without one. ApiRequests sends the request, and a LeadAdditionCallback passes the outcome to the
 * caller's StringCallback.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.StringCallback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LeadAdditionRequest(
    private val payload: Map<String, Any>,
    private val cache: FontRepository,
    private val leadCallback: StringCallback
) {

    suspend fun send() {
        val client = ApiRequests.client // Get instance
        val gson = Gson()
        val json = gson.toJson(payload)

        val requestBody = json.toRequestBody("application/json".toMediaTypeOrNull())

        var request : Request? = null

        // The session flag is read at send time and picks between the plain request and the
        // token-bearing one.
        if(!NudgeSessionData.isRefreshTokenEnable) {
            // The placeholder URL is replaced by the later url call on the same builder, because
            // OkHttp keeps only the last URL set.
            val rawRequest = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", cache.apiKey)
                .url("https://default.base.url") // placeholder
                .addHeader("p", cache.platform.toString())
            rawRequest.addHeader("sdk-ver", cache.sdkVersions["core"].toString())

            request = rawRequest
                .url(NudgeSessionData.baseUrl + "referral/lead")
                .tag("Identifier")
                .post(requestBody)
                .build()
        } else {
            // With refresh tokens enabled the request is only sent once a valid token is available
            val token = NudgeTokenManager.getValidToken("referral/lead")
            // Without a token the method returns before sending, and leadCallback is never
            // invoked.
            if (token == null) return

            val rawRequest = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", cache.apiKey)
                .url("https://default.base.url") // placeholder
                .addHeader("p", cache.platform.toString())
            rawRequest.addHeader("sdk-ver", cache.sdkVersions["core"].toString())

            // Calling build and then newBuilder copies the shared headers into a fresh builder
            // before the Authorization header is added.
            request = rawRequest.build().newBuilder()
                .url(NudgeSessionData.baseUrl + "referral/lead")
                .tag("leadAddition")
                .addHeader("Authorization", token)
                .post(requestBody)
                .build()
        }

        ApiRequests.sendRequest(request, "leadAddition", LeadAdditionCallback(leadCallback))
    }

}
