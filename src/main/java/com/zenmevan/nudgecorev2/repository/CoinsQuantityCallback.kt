package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import org.json.JSONObject

/**
 * Handles the API response containing coin quantity mappings.
 * Parses the JSON response and updates the FontRepository coin quantity cache.
 */
class CoinsQuantityCallback(private val repository: FontRepository) : JsonStringCallback {

    /**
     * Called when the API request is successful.
     * Parses the JSON response and extracts coin quantity values,
     * updating the repository's coinsQuantities map.
     */
    override fun onSuccess(response: String) {
        // A response without coins_qty leaves the cache untouched. Invalid JSON throws here,
        // because this method has no try block.
        val json = getJsonObject("coins_qty", JSONObject(response)) ?: return

        // Only the keys in the response are written. Existing entries with the same key are
        // overwritten, and entries missing from the response are kept.
        json.keys().forEach { key ->
            repository.coinsQuantities[key] = getInt(key, json)
        }
    }

    /**
     * Called when the API request fails.
     * Currently has no error handling.
     */
    override fun onFailure(error: String) {
    }
}
