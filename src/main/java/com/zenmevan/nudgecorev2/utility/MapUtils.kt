/*
 * Compares, merges and converts flat key-value maps. diffMaps checks a second map against a
 * reference map and returns readable mismatch messages. mergeMaps lays one map's values over
 * another and also returns a delta that holds only the keys it changed. parseJsonToMap and
 * serializeMap convert between a flat JSON string and a HashMap. When floating values are
 * involved, both the diff and the merge treat numbers within 1e-9 of each other as equal.
 */
package com.zenmevan.nudgecorev2.utility

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import org.json.JSONObject
import kotlin.math.abs

object MapUtils {
        /**
         * map1 is the reference, and only its keys are checked for presence; keys that appear only
         * in map2 produce no message.
         */
        fun diffMaps(map1: HashMap<String, Any?>, map2: HashMap<String, Any?>): ArrayList<String> {
            DebugLogger.debugLog("userdetails",map2.toString())
            DebugLogger.debugLog("properties",map1.toString())
            val incorrectValues = ArrayList<String>()

            // phone, email and name skip the missing-key message, but the value pass still
            // compares them when map2 has them.
            map1.keys.forEach { key ->
                if(key=="phone"||key=="email"||key=="name")
                {

                }
                else if (!map2.containsKey(key)) {
                    incorrectValues.add("Key $key is missing in the second map")
                }
            }

            map2.keys.forEach { key ->
                if (!map1.containsKey(key)) {
                }
            }

            map1.keys.forEach { key ->
                if (map2.containsKey(key)) {
                    val value1 = map1[key]
                    val value2 = map2[key]

                    when {
                        value1 is Number && value2 is Number -> {
                            val isValue1Int = value1 is Int
                            val isValue2Int = value2 is Int
                            val isValue1Float = value1 is Float || value1 is Double
                            val isValue2Float = value2 is Float || value2 is Double

                            when {
                                // Two Ints are compared exactly.
                                isValue1Int && isValue2Int -> {
                                    if (value1.toInt() != value2.toInt()) {
                                        incorrectValues.add("Value for key $key differs: $value1 != $value2")
                                    }
                                }
                                isValue1Float || isValue2Float -> {
                                    // Comparison is in double precision: 2 and 2.0 give a
                                    // difference of 0 and are equal, but 0.1f widens to about
                                    // 0.1000000015, which differs from 0.1 by more than 1e-9 and
                                    // is reported.
                                    val epsilon = 0.000000001
                                    val diff = abs(value1.toDouble() - value2.toDouble())
                                    if (diff > epsilon) {
                                        incorrectValues.add("Value for key $key differs: $value1 != $value2")
                                    }
                                }
                            }
                        }
                        // Non-numeric values use equals, so two nulls match, while null against
                        // "x" is reported.
                        value1 != value2 -> {
                            incorrectValues.add("Value for key $key differs: $value1 != $value2")
                        }
                    }
                }
            }

            return incorrectValues
        }

        /**
         * map2 is the base and map1 supplies updates. A key from map1 is copied when map2 lacks
         * it, holds null, or holds a different value of the same kind. Values of different kinds,
         * such as an Int against a String, keep map2's value. For example, map1 {a=1, b="x"} and
         * map2 {a=1, b="y", c=true} give merged {a=1, b="x", c=true} and delta {b="x"}.
         */
        fun mergeMaps(map1: Map<String, Any?>?, map2: Map<String, Any?>?): Pair<Map<String, Any?>?, Map<String, Any?>?> {

            DebugLogger.infoLog("", "Input map1: $map1")
            DebugLogger.infoLog("", "Input map2: $map2")

            val mergedMap = map2?.toMutableMap() ?: mutableMapOf<String, Any?>()
            val deltaMap = mutableMapOf<String, Any?>()
            var hasChanges = false

            map1?.forEach { (key, value1) ->
                val value2 = map2?.get(key)

                when {
                    // A key that map2 lacks is always copied, even when map1's value is null, so
                    // the null also lands in the merged map and the delta.
                    value2 == null || (value1 is String && value2 is String && value1 != value2) ||
                            (value1 is Int && value2 is Int && value1 != value2) -> {
                        mergedMap[key] = value1
                        deltaMap[key] = value1
                        hasChanges = true
                    }
                    (value1 is Float || value1 is Double) && (value2 is Float || value2 is Double) -> {
                        val epsilon = 0.000000001
                        val doubleValue1 = (value1 as Number).toDouble()
                        val doubleValue2 = (value2 as Number).toDouble()
                        val diff = abs(doubleValue1 - doubleValue2)
                        if (diff > epsilon) {
                            println("Comparing floating-point numbers: value1=$doubleValue1, value2=$doubleValue2, difference=$diff")
                            mergedMap[key] = value1
                            deltaMap[key] = value1
                            hasChanges = true
                        }
                    }
                    value1 is Boolean && value2 is Boolean && value1 != value2 -> {
                        mergedMap[key] = value1
                        deltaMap[key] = value1
                        hasChanges = true
                    }
                }
            }

            // Callers get null rather than an empty map when nothing changed.
            val finalDeltaMap = if (hasChanges) deltaMap else null
            println("Merged map: $mergedMap")
            println("Delta map: $finalDeltaMap")

            DebugLogger.infoLog("", "Output map1: $mergedMap")
            DebugLogger.infoLog("", "Output map2: $finalDeltaMap")

            return mergedMap to finalDeltaMap
        }

    /**
     * Accepts only top-level Int, Double, Boolean and String values. Any other value, such as a
     * nested object, an array or a JSON null, throws; the error is logged and the whole call
     * returns null.
     */
    fun parseJsonToMap(json: String): HashMap<String, Any>? {
        return try {
            val jsonObject = JSONObject(json)
            val map = HashMap<String, Any>()
            jsonObject.keys().forEach { key ->
                var value = jsonObject.get(key)

                value = when (value) {
                    is Int -> value
                    is Double -> {
                        // Store as Float when the value survives the conversion unchanged
                        if (value.toString().contains(".") && value.toFloat().toDouble() == value) {
                            value.toFloat()
                        } else {
                            value
                        }
                    }
                    is Boolean -> value
                    is String -> value
                    else -> throw IllegalArgumentException("Unexpected value type: ${value.javaClass}")
                }

                map[key] = value
            }
            map
        } catch (e: Exception) {
            val errorMsg = ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Error during manual deserialization: "))
            DebugLogger.errorLog("HashMapSerialiser", errorMsg, e)
            null
        }
    }

        fun serializeMap(map: HashMap<String, Any?>): String {
            // With Gson's default settings, entries whose value is null are left out of the
            // output.
            return Gson().toJson(map)
        }
}
