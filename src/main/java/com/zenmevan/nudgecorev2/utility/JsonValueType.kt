/*
 * Lists the kinds of JSON value, plus Unknown for anything else.
 */
package com.zenmevan.nudgecorev2.utility

enum class JsonValueType { Null, JSONObject, JSONArray, String, Int, Double, Boolean, Unknown }
