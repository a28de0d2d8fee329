/*
 * Adds the token for "customApi" as a raw Authorization header; when the token is null the builder
 * is left unchanged.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import okhttp3.Request

suspend fun addAuthorizationHeader(requestBuilder: Request.Builder) {
    val token = NudgeTokenManager.getValidToken("customApi")
    if (token != null) {
        requestBuilder.addHeader("Authorization", token)
    }
}
