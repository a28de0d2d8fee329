/*
 * Handles the init track response. On first run it clears the cached config version and records
 * the current core SDK version. It then reads the server's config version from "c_ver". If the
 * cached version is missing or different, or no asset base URL is set, it starts a background
 * config update with the old and new versions. Failures are only logged to Sentinel under API
 * validation and inits.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TrackInitCallback( private val cache: FontRepository,) : JsonStringCallback {
    override fun onFailure(error: String) {
        DebugLogger.logWithSentinel("API CALL", "Error: Track (INIT) $error", SentinelCategory.ApiValidation, SentinelSubCategory.INITS)

    }

    override fun onSuccess(response: String) {
        // This throws JSONException if the body is not a JSON object, so nothing below runs.
        val jsonObject = JSONObject(response)

        val localStore = NudgeSessionData.context?.let { LocalBlockStore(it) }
        val oldVersion = localStore?.getStoredVersion()
        // This is also true when no context is set; in that case the config version is still
        // cleared but no SDK version is stored.
        if(oldVersion == null) {
            cache.saveConfigVersion(null)
            NudgeSessionData.context?.let { LocalBlockStore(it).storeVersion(cache.sdkVersions["core"].toString()) }
            DebugLogger.debugLog("Cache Update", "Fetch For Data Migration")
        }

        // getInt throws if "c_ver" is missing or not a number.
        val newConfig : Int? = jsonObject.getInt("c_ver")


        // Refetch the config when no version is stored, the version changed, or no asset URL is set
        if (newConfig != null) {
            // Example: a null cached version fetches by condition 1, which the reset above forces
            // on first run. Cached 3 with server 4 fetches by condition 2. Cached 4 with server 4
            // fetches only when no asset URL is set.
            if (cache.getConfigVersion() == null) {
                DebugLogger.debugLog("Nudge API CALL", "Fetch From Condition 1")
                // Each update runs in a new IO scope tied to no lifecycle, so onSuccess returns
                // before the config is refreshed.
                CoroutineScope(Dispatchers.IO).launch {
                    cache.updateConfig( cache.getConfigVersion(), newConfig)
                }
            } else if (cache.getConfigVersion() != newConfig) {
                DebugLogger.debugLog("Nudge API CALL", "Fetch From Condition 2")
                CoroutineScope(Dispatchers.IO).launch {
                    cache.updateConfig( cache.getConfigVersion(), newConfig)
                }
            } else if (NudgeSessionData.baseAssetUrl == "") {
                DebugLogger.debugLog("Nudge API CALL", "Fetch From Condition 3")
                CoroutineScope(Dispatchers.IO).launch {
                    cache.updateConfig( cache.getConfigVersion(), newConfig)
                }
            }

        }
    }

}
