/*
 * Reads org.json values without throwing. getValueType and getValueTypeAt classify a value by
 * probing in a fixed order: object, array, String, Int, any other number, then boolean.
 * getTypedPair uses that class to pick the matching getter. The getters return null for a missing
 * key, a JSON null or an out-of-range index, and they use -1 or NaN as fallbacks to detect values
 * that do not convert. getMapValueType does a similar classification for HashMap values and
 * returns a type name as text.
 */
package com.zenmevan.nudgecorev2.utility

import org.json.JSONArray
import org.json.JSONObject

fun getValueType(key: String, json: JSONObject): JsonValueType {
    return when {
        !json.has(key) || json.isNull(key) -> JsonValueType.Null
        json.optJSONObject(key) != null -> JsonValueType.JSONObject
        json.optJSONArray(key) != null -> JsonValueType.JSONArray
        // String is tested before the numeric probes because optDouble would parse a numeric
        // string such as "3.5" and misreport it as Double.
        json.opt(key) is String -> JsonValueType.String
        // Only boxed Int values match here.
        json.opt(key) is Int -> JsonValueType.Int
        // Any other Number, such as a Long or a Double, is reported as Double because optDouble
        // converts it.
        json.optDouble(key, Double.NaN).takeIf { !it.isNaN() } != null -> JsonValueType.Double
        json.optBoolean(key, false) || json.optBoolean(key, true) -> JsonValueType.Boolean
        else -> JsonValueType.Unknown
    }
}
fun getValueTypeAt(array: JSONArray, index: Int): JsonValueType {
    // An out-of-range index and a JSON null both classify as Null, so callers never reach the
    // probes with a bad index.
    return if (index in 0 until array.length() && !array.isNull(index)) {
        when {
            array.optJSONObject(index) != null -> JsonValueType.JSONObject
            array.optJSONArray(index) != null -> JsonValueType.JSONArray
            array.opt(index) is String -> JsonValueType.String
            array.opt(index) is Int -> JsonValueType.Int
            array.optDouble(index, Double.NaN).takeIf { !it.isNaN() } != null -> JsonValueType.Double
            array.optBoolean(index, false) || array.optBoolean(index, true) -> JsonValueType.Boolean
            else -> JsonValueType.Unknown
        }
    } else {
        JsonValueType.Null
    }
}
/**
 * The first element tells "missing" apart from "present but unreadable", because Null and Unknown
 * both pair with a null value.
 */
fun getTypedPair(key: String, json: JSONObject): Pair<JsonValueType, Any?> {
    val type = getValueType(key, json)
    val value = when (type) {
        JsonValueType.JSONObject -> getJsonObject(key, json)
        JsonValueType.JSONArray -> getJsonArray(key, json)
        JsonValueType.String -> getString(key, json)
        JsonValueType.Int -> getInt(key, json)
        JsonValueType.Double -> getDouble(key, json)
        JsonValueType.Boolean -> getBoolean(key, json)
        JsonValueType.Null,
        JsonValueType.Unknown -> null
    }
    return Pair(type, value)
}
/** The value under key as getTypedPair reads it; null when missing. */
fun getValue(key: String, json: JSONObject): Any? = getTypedPair(key, json).second
fun getJsonObject(key: String, json: JSONObject): JSONObject? {
    return if (json.has(key) && !json.isNull(key)) json.optJSONObject(key) else null
}
fun getJsonArray(key: String, json: JSONObject): JSONArray? {
    return if (json.has(key) && !json.isNull(key)) json.optJSONArray(key) else null
}
fun getString(key: String, json: JSONObject): String? {
    // Android's optString turns non-string values into text, so a stored 5 comes back as "5".
    return if (json.has(key) && !json.isNull(key)) json.optString(key, null) else null
}
fun getInt(key: String, json: JSONObject): Int? {
    // -1 is the fallback for values optInt cannot convert, which then come back as null; a Double
    // such as 3.7 is truncated to 3.
    return if (json.has(key) && !json.isNull(key)) json.optInt(key, -1).takeIf { it != -1 } else null
}
fun getDouble(key: String, json: JSONObject): Double? {
    return if (json.has(key) && !json.isNull(key)) json.optDouble(key, Double.NaN).takeIf { !it.isNaN() } else null
}
fun getBoolean(key: String, json: JSONObject): Boolean? {
    // A value that is present but not boolean-like yields false rather than null; the string
    // "true" yields true.
    return if (json.has(key) && !json.isNull(key)) json.optBoolean(key, false) else null
}
fun JSONArray.getJsonObjectAt(index: Int): JSONObject? {
    return if (index in 0 until length() && !isNull(index)) optJSONObject(index) else null
}

fun JSONArray.getStringAt(index: Int): String? {
    return if (index in 0 until length() && !isNull(index)) optString(index, null) else null
}
fun JSONArray.getIntAt(index: Int): Int? {
    return if (index in 0 until length() && !isNull(index)) optInt(index, -1).takeIf { it != -1 } else null
}

fun JSONArray.getDoubleAt(index: Int): Double? {
    return if (index in 0 until length() && !isNull(index)) optDouble(index, Double.NaN).takeIf { !it.isNaN() } else null
}

fun JSONArray.getBooleanAt(index: Int): Boolean? {
    return if (index in 0 until length() && !isNull(index)) optBoolean(index, false) else null
}

/**
 * A missing key and a key mapped to null both report "Null".
 */
fun getMapValueType(key: String, map: HashMap<String, Any?>): String {
    if (key !in map) return "Null"

    val value = map[key] ?: return "Null"

    return when (value) {
        is Int -> "Int"
        is String -> "String"
        is Boolean -> "Boolean"
        is Double -> "Double"
        is Float -> "Float"
        is Long -> "Long"
        is List<*> -> "List"
        is Map<*, *> -> "Map"
        is HashMap<*, *> -> "HashMap"
        is JSONObject -> "JSONObject"
        is JSONArray -> "JSONArray"
        else -> "Unknown"
    }
}
