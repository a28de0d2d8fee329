/*
 * Turns the response of a referral-code apply call into updated user details. The top-level
 * ref_by_name and every key of the props_bool, props_int, props_text and props_float objects are
 * copied into one map, which is merged with the stored user properties through MapUtils.mergeMaps
 * and saved back through the repository. Any exception raised while parsing or saving is caught
 * and only logged, and failure responses are ignored.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.MapUtils
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

/**
 * Handles the API response from applying a referral code.
 * Parses the response and updates the locally stored user details.
 */
class ApplyReferralCallback(private val repository: FontRepository) : JsonStringCallback {

    /**
     * Called when the referral code is successfully applied.
     * Extracts updated user property details, merges them with existing values
     * and persists the update.
     */
    override fun onSuccess(response: String) {
        try {
            DebugLogger.debugLog("Referral", "API Success")
            val jsonObject = JSONObject(response)

            // Groups are copied in the order bool, int, text, float, so a key found in two groups
            // keeps the later value: a key in both props_bool and props_float ends up with the
            // float value.
            val referralMap = hashMapOf<String, Any?>()

            // A missing ref_by_name adds no entry, rather than a null one.
            val refByName = getString("ref_by_name", jsonObject)
            refByName?.let { referralMap["ref_by_name"] = it }

            // Each group is optional and an absent object is skipped; values are stored exactly as
            // JSONObject.get returns them, with no conversion.
            getJsonObject("props_bool", jsonObject)?.also { propsBool ->
                propsBool.keys()?.forEach { key ->
                    referralMap[key] = propsBool.get(key)
                }
            }

            getJsonObject("props_int", jsonObject)?.also { propsInt ->
                propsInt.keys()?.forEach { key ->
                    val value = propsInt.get(key)
                    referralMap[key] = value
                    println("Key: $key, Value: $value")
                }
            }

            getJsonObject("props_text", jsonObject)?.also { propsText ->
                propsText.keys()?.forEach { key ->
                    val value = propsText.get(key)
                    referralMap[key] = value
                    println("Key: $key, Value: $value")
                }
            }

            getJsonObject("props_float", jsonObject)?.also { propsFloat ->
                propsFloat.keys()?.forEach { key ->
                    val value = propsFloat.get(key)
                    referralMap[key] = value
                    println("Key: $key, Value: $value")
                }
            }

            // Merge & save user details with new properties
            val userDetails = repository.loadUserDetails() ?: return
            // Without stored user details the method returns here and nothing is saved. Only the
            // first element of the merge result is used.
            val (mergedProps, _) = MapUtils.mergeMaps(referralMap, userDetails.properties)
            // toMutableMap yields a LinkedHashMap, which is a HashMap, so the cast keeps the
            // merged copy; a null merge result leaves properties null.
            val updatedUserDetails = UserDetails(
                externalId = userDetails.externalId,
                uid = userDetails.uid,
                name = userDetails.name,
                email = userDetails.email,
                phone = userDetails.phone,
                refCode = userDetails.refCode,
                properties = mergedProps?.toMutableMap() as? HashMap<String, Any>
            )

            repository.saveUserDetails(updatedUserDetails)

        } catch (e: Exception) {
            val msg = e.message.toString()
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog("Apply Referral Code", msg, e)
        }
    }

    /**
     * Called when applying referral code fails. Nothing is done.
     */
    override fun onFailure(error: String) {
    }
}
