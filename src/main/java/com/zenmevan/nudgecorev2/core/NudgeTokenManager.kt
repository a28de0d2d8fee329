package com.zenmevan.nudgecorev2.core

import android.util.Base64
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Keeps the host's JWT for requests. The token is cached until its "exp" claim (less a 30 s margin)
 * and fetched again from the registered provider after that; a token without a readable "exp" is
 * fetched for every request.
 */
object NudgeTokenManager {
    private var provider: (suspend () -> String?)? = null
    private var token: String? = null
    private var expiresAt = 0L
    private val lock = Mutex()

    fun registerRefreshToken(refreshToken: suspend () -> String?) {
        provider = refreshToken
        token = null
        NudgeSessionData.isRefreshTokenEnable = true
    }

    /** A current token for the named api, or null when no provider is set or none could be had. */
    suspend fun getValidToken(api: String): String? = lock.withLock {
        val refresh = provider ?: return null
        if (token == null || System.currentTimeMillis() >= expiresAt) {
            token = try {
                refresh()?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                DebugLogger.errorLog("NudgeTokenManager", "Token refresh for $api failed: ${e.message}", e)
                null
            }
            expiresAt = token?.let { expiry(it) } ?: 0L
        }
        token
    }

    private fun expiry(jwt: String): Long = try {
        val payload = String(Base64.decode(jwt.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP))
        JSONObject(payload).getLong("exp") * 1000 - 30_000
    } catch (e: Exception) {
        0L
    }
}
