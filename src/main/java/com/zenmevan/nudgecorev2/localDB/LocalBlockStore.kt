package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails

/**
 * The SDK's small persisted state: the server block, the SDK version the stored data was written
 * by, and the stored user. clear() forgets the user only, so a sign-out does not lift a block.
 */
class LocalBlockStore(context: Context) {
    private val prefs = context.getSharedPreferences("nudge_local_store", Context.MODE_PRIVATE)
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    fun getBlockedUntil(): Long = prefs.getLong(BLOCKED_UNTIL, 0L)

    fun setBlockedUntil(until: Long) = prefs.edit().putLong(BLOCKED_UNTIL, until).apply()

    fun isBlocked(): Boolean = prefs.getBoolean(BLOCKED, false)

    fun setBlocked(blocked: Boolean) = prefs.edit().putBoolean(BLOCKED, blocked).apply()

    fun getStoredVersion(): String? = prefs.getString(VERSION, null)

    fun storeVersion(version: String) = prefs.edit().putString(VERSION, version).apply()

    fun getUserDetails(): UserDetails? =
        prefs.getString(USER, null)?.let { gson.fromJson(it, UserDetails::class.java) }

    fun saveUserDetails(details: UserDetails?) {
        prefs.edit().apply { if (details == null) remove(USER) else putString(USER, gson.toJson(details)) }.apply()
    }

    // Copies the stored user's uid into the session, where status keys are built from it.
    fun syncUserId() {
        NudgeSessionData.userId = getUserDetails()?.uid
    }

    fun clear() {
        prefs.edit().remove(USER).apply()
        NudgeSessionData.userId = null
    }

    private companion object {
        const val BLOCKED = "blocked"
        const val BLOCKED_UNTIL = "blocked_until"
        const val VERSION = "sdk_version"
        const val USER = "user_details"
    }
}
