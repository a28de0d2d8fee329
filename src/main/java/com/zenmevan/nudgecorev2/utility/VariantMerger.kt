/*
 * Picks one variant per campaign root and merges it into the root through ConfigKeyMapper.
 * mergeVariants reads the campaign id, calls VariantVars.populateVariantVars with it and reloads
 * fonts when vars.wallet is true. It then blocks while VariantMergeBlock runs with the list that
 * mergeVariants returns. selectVariant prefers an explicitly selected variant id and otherwise
 * walks the cumulative rollout percentages. launchVariantProcessing starts VariantLaunchBlock in
 * the background without waiting for it.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.repository.FontRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object VariantMerger {

        fun mergeVariants(
            data: JSONObject,
            jsonArray: JSONArray?,
            userDetails: JSONObject?,
            properties: Map<String, Any?>?
        ): ArrayList<JSONObject> {
            var runId: String = ""
            runId = getString("id", data )?: ""

            getString("id", data )?.let { id ->
                VariantVars.populateVariantVars(id, data)
            }

            val vars = getJsonObject("vars", data)
            if (vars?.let { getBoolean("wallet", it) } == true) {
                FontRepository.getInstance()?.reload()
            }

            val mergedList = ArrayList<JSONObject>()
            // getJSONArray throws a JSONException when "root" is missing or is not an array, so
            // that error reaches the caller.
            val rootArray = data.getJSONArray("root")

            DebugLogger.debugLog("variantMerge", rootArray.length().toString())

            // The caller's thread waits until VariantMergeBlock finishes, so the returned list
            // reflects its work.
            runBlocking {
                VariantMergeBlock(rootArray, mergedList, runId, data, jsonArray,userDetails,properties)
            }

            return mergedList
        }

        /**
         * If no variant has the selected id, the choice falls to rollout. For example, rollouts
         * 30, 50 and a missing one give sums 30, 80 and 180, so rand 60 picks index 1. If rand is
         * above every sum, index 0 is used, and with no variants the root is returned unmerged.
         */
        fun selectVariant(root: JSONObject, rand: Int, selectedVariant: String?): JSONObject {
            val variants = getJsonArray("variants", root)
            var selectedIndex = 0
            var enterFor = true
            var accumulationVar = 0

            if (selectedVariant != null && variants != null) {
                for (i in 0 until variants.length()) {
                    if (variants.getJsonObjectAt(i)?.let { getString("id", it) } == selectedVariant) {
                        // A matching id returns at once and skips the rollout walk.
                        variants.getJsonObjectAt(i)?.let { return ConfigKeyMapper.mergeVariant(it, root, true, i) }
                    }
                }
            }

            // Pick the first variant whose cumulative rollout reaches rand; a missing rollout counts as 100
            getJsonArray("variants", root)?.let { localVariants ->
                for (i in 0 until localVariants.length()) {
                    // Stops after the first variant whose running sum reaches rand.
                    if (!enterFor) break
                    DebugLogger.debugLog("AccumulationSum1", localVariants.getJsonObjectAt(i)?.let { getInt("rollout", it) }.toString())
                    accumulationVar += localVariants.getJsonObjectAt(i)?.let {  getInt("rollout", it) } ?: 100
                    DebugLogger.debugLog("AccumulationSum", accumulationVar.toString() )
                    DebugLogger.debugLog("AccumulationSum2", i.toString() )
                    DebugLogger.debugLog("AccumulationSum3", getString("id", root).toString() )
                    if (accumulationVar >= rand) {
                        enterFor = false
                        selectedIndex = i
                    }
                }
            }

            return variants?.getJsonObjectAt(selectedIndex)?.let { ConfigKeyMapper.mergeVariant(it, root, true, selectedIndex) } ?: root
        }

        fun launchVariantProcessing(data: JSONObject, root: JSONObject, jsonArray: JSONArray?) {
            // The Job is not kept, so callers can neither wait for this work nor cancel it.
            CoroutineScope(Dispatchers.Default).launch {
                VariantLaunchBlock(root, data, jsonArray)
            }
        }
}
