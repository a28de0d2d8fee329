/*
 * Holds per-task variable maps in NudgeSessionData.globalVars, keyed by task ID.
 * populateVariantVars fills a task's map once from the variant's "gvars" object. Every other
 * method reads or overwrites entries in that map, so it must run first for a task; otherwise they
 * log not found and return null values. Setters only replace keys that already exist and never add
 * new ones.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.json.JSONObject

object VariantVars {

    // Populate variant variables for a task
    fun populateVariantVars(taskID: String, variant: JSONObject) {
        // Check if the task-specific map is already added
        if (NudgeSessionData.globalVars[taskID] != null) {
            DebugLogger.debugLog("VariantVarsModifier", "Variant Vars already added ${NudgeSessionData.globalVars[taskID]}")
            // The first populated map wins, and a later variant for the same task ID leaves its
            // values unchanged.
            return
        }

        // Now we are trying to add new Task ID variant vars
        val gvars = getJsonObject("gvars", variant)
        if (gvars == null) {
            DebugLogger.debugLog("VariantVarsModifier", "Variant Vars not found for $taskID")
            return
        }

        // Add keys and values
        val keys = gvars.keys()
        // The map is created before the loop, so an empty gvars object still marks the task as
        // populated and blocks later calls.
        NudgeSessionData.globalVars[taskID] = hashMapOf()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = gvars.get(key)
            // Values keep their org.json types, such as Integer, String, or JSONObject.NULL for a
            // JSON null.
            NudgeSessionData.globalVars[taskID]!!.set(key, value as Any)
            DebugLogger.debugLog("VariantVarsModifier", "Variant Vars added for $taskID key: $key value: $value")
        }
    }

    // Resolve variant variable by key
    fun resolveVariantVar(input: String, taskID: String): Pair<Any?, String?> {
        // The lazy group stops at the first closing braces, and only the first template counts, so
        // "Hi {{G.score}} of {{G.max}}" gives "score". With no template, the lookup uses an empty
        // key.
        val key = "\\{\\{G\\.(.*?)\\}\\}".toRegex().find(input)?.groupValues?.get(1) ?: ""

        // The type is looked up even when the key is absent, and it is null only when the task has
        // no map.
        val type = NudgeSessionData.globalVars[taskID]?.let { getMapValueType(key, it) }

        val debugMessage: String
        val value = if (NudgeSessionData.globalVars[taskID] == null) {
            debugMessage = "Variant Vars not found for $taskID"
            null
        } else if (!NudgeSessionData.globalVars[taskID]!!.containsKey(key)) {
            debugMessage = "Key not found for $taskID key: $key"
            null
        } else {
            val value = NudgeSessionData.globalVars[taskID]!!.get(key)
            debugMessage = "Retrieved Variant Vars for $taskID key: $key value: $value"
            value
        }

        DebugLogger.debugLog("VariantVarsModifier", debugMessage)
        return Pair(value, type)
    }

    // Set a variant variable by key and value
    fun setVariantVar(key: String, value: Any, taskID: String) {
        // A key not yet in the map is not added, and the call only logs.
        val debugMessage = NudgeSessionData.globalVars[taskID]?.let {
            if (!it.containsKey(key)) {
                "Key not found for $taskID key: $key"
            } else {
                it[key] = value
                "Variant Vars updated for $taskID key: $key value: $value"
            }
        } ?: "Variant Vars not found for $taskID"

        DebugLogger.debugLog("VariantVarsModifier", debugMessage)
    }

    // Set a variant variable using a template string
    fun setVariantVarFromTemplate(input: String, value: String, taskID: String) {
        val key = "\\{\\{G\\.(.*?)\\}\\}".toRegex().find(input)?.groupValues?.get(1) ?: ""

        val debugMessage = NudgeSessionData.globalVars[taskID]?.let {
            if (!it.containsKey(key)) {
                "Key not found for $taskID key: $key"
            } else {
                // The String value replaces whatever the key held, so a stored Integer 5 set from
                // "7" becomes the text "7".
                it[key] = value
                "Variant Vars updated for $taskID key: $key value: $value"
            }
        } ?: "Variant Vars not found for $taskID"

        DebugLogger.debugLog("VariantVarsModifier", debugMessage)
    }

    // Get a variant variable directly
    fun getVariantVar(taskID: String, key: String): Pair<Any?, String?> {
        DebugLogger.debugLog("VariantVarsModifier", "Getting Variant Vars for $taskID key: $key")
        DebugLogger.debugLog("VariantVarsModifier", "Variant Vars: ${NudgeSessionData.globalVars[taskID]}")

        // Unlike resolveVariantVar, this uses the key as given, with no template parsing.
        val value = NudgeSessionData.globalVars[taskID]?.get(key)
        val type = NudgeSessionData.globalVars[taskID]?.let { getMapValueType(key, it) }

        // Return value and type
        return Pair(value, type)
    }
}
