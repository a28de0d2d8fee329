/*
 * Typed readers shared by the property deserializers. Each one returns null or a substitute
 * instead of throwing on missing keys.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Reads "key" as the requested type; absent or JSON null keys give null. */
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
/**
 * Only numeric primitives count, so "12" gives null; fractions are dropped, so 12.7 gives 12.
 */
internal fun JsonObject.int(key: String): Int? = get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber?.toInt()
internal fun JsonObject.float(key: String): Float? = get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat
/**
 * Any primitive is accepted. Gson parses a non-boolean one from its text, so "true" gives true and
 * 1 gives false.
 */
internal fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean
/**
 * An absent or non-object key becomes an empty object, so nested models always come back built.
 */
internal fun <T> JsonDeserializationContext.obj(json: JsonObject, key: String, type: Class<T>): T =
    deserialize(json.get(key)?.takeIf { it.isJsonObject } ?: JsonObject(), type)
internal fun JsonElement.props(): JsonObject = if (isJsonObject) asJsonObject else JsonObject()
