package com.zenmevan.nudgecorev2.experiences.kinesysui.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zenmevan.nudgecorev2.utility.VariantVars
import com.zenmevan.nudgecorev2.utility.getMapValueType
import org.json.JSONArray
import org.json.JSONObject

/** One entry of a widget's "dataSource", e.g. "D:2" gives type "D" and value "2". */
data class DataSourceItem(val type: String, val value: String?)

/**
 * Picks state variants and fills placeholders. A placeholder is {{S.path}} with source S:
 * G = the task's global vars, D = the data row at the current index, V and P = the two JSON
 * objects handed in, L = the local vars map. In a path, a JSON array is read at the current index.
 * Unknown sources (e.g. Q) are left in place; a known source without a value gives "".
 */
object TemplateResolver {
    private val placeholder = Regex("""\{\{\s*([A-Za-z]+)(?:\.([^}]*?))?\s*\}\}""")

    /** The component with its "pr_<n>" variant merged over it (props key by key); as given if absent. */
    fun resolve(component: JsonObject, variantKey: String): JsonObject {
        val variant = component.get(variantKey)?.takeIf { it.isJsonObject }?.asJsonObject ?: return component
        val merged = component.deepCopy()
        for ((key, value) in variant.entrySet()) {
            val base = merged.get(key)
            if (base != null && base.isJsonObject && value.isJsonObject) {
                value.asJsonObject.entrySet().forEach { (k, v) -> base.asJsonObject.add(k, v.deepCopy()) }
            } else {
                merged.add(key, value.deepCopy())
            }
        }
        return merged
    }

    fun findTemplate(component: JsonObject, variantKey: String) = resolve(component, variantKey)
    fun resolveProperty(component: JsonObject, variantKey: String) = resolve(component, variantKey)
    fun getJsonObject(component: JsonObject, variantKey: String) = resolve(component, variantKey)
    fun resolveStateTemplate(component: JsonObject, variantKey: String) = resolve(component, variantKey)
    fun resolveVariant(component: JsonObject, variantKey: String) = resolve(component, variantKey)

    /** A copy of the component with every string filled; child "widgets" are left for their own pass, "onClicks" for the click. */
    fun resolve(taskId: String?, component: JsonObject, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>? = null): JsonObject =
        fill(component.deepCopy(), taskId, index, data, vars, meta, local) as JsonObject

    fun resolveTemplate(taskId: String?, component: JsonObject, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>? = null) =
        resolve(taskId, component, index, data, vars, meta, local)

    private fun fill(e: JsonElement, taskId: String?, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>?): JsonElement = when {
        e.isJsonObject -> e.asJsonObject.apply {
            keySet().toList().filter { it != "widgets" && it != "onClicks" }.forEach { add(it, fill(get(it), taskId, index, data, vars, meta, local)) }
        }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(fill(it, taskId, index, data, vars, meta, local)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> JsonPrimitive(resolve(taskId, e.asString, index, data, vars, meta, local).first)
        else -> e
    }

    /** The filled text and the type of its value ("Int", "Double", "Boolean", "String", ...). */
    fun resolve(
        templateValue: String?,
        rawObject: String,
        outerIndex: Int? = null,
        subtasks: JSONArray? = null,
        dataStoreVars: JSONObject? = null,
        pageContext: JSONObject? = null,
        localVars: HashMap<*, *>? = null
    ): Pair<String, String> {
        var type = "String"
        val whole = placeholder.matchEntire(rawObject.trim()) != null
        val text = placeholder.replace(rawObject) { m ->
            val source = m.groupValues[1]
            val path = m.groupValues[2]
            val value: Any? = when (source) {
                "G" -> VariantVars.getVariantVar(templateValue ?: "", path).first
                "D" -> outerIndex?.let { subtasks?.opt(it) }?.let { read(it, path, outerIndex) }
                "V" -> dataStoreVars?.let { read(it, path, outerIndex) }
                "P" -> pageContext?.let { read(it, path, outerIndex) }
                "L" -> localVars?.get(path)
                else -> return@replace m.value
            }
            if (whole && value != null) type = typeOf(value)
            if (value == null || value == JSONObject.NULL) "" else value.toString()
        }
        return Pair(text, type)
    }

    fun resolveTemplateText(taskId: String?, text: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>? = null) =
        resolve(taskId, text, index, data, vars, meta, local)
    fun resolveText(taskId: String?, text: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>? = null) =
        resolve(taskId, text, index, data, vars, meta, local)
    fun resolveTemplateStrings(taskId: String?, text: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, local: HashMap<*, *>? = null) =
        resolve(taskId, text, index, data, vars, meta, local)

    /** A widget's data source: {{L.key}} from the local vars, otherwise ({{G.key}} or a bare key) the task's global vars. */
    fun resolve(taskId: String, dataSource: String, localVars: HashMap<*, *>): Pair<Any?, String?> {
        val m = placeholder.find(dataSource)
        val key = m?.groupValues?.get(2) ?: dataSource
        val raw = if (m?.groupValues?.get(1) == "L") localVars[key] else VariantVars.getVariantVar(taskId, key).first
        val value = if (raw is String) runCatching { JSONArray(raw) }.getOrDefault(raw) else raw
        return Pair(value, value?.let { typeOf(it) })
    }

    fun parseDataSource(dataSource: String): List<DataSourceItem> =
        dataSource.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map {
            val i = it.indexOf(':')
            if (i < 0) DataSourceItem(it, null) else DataSourceItem(it.substring(0, i), it.substring(i + 1))
        }

    private fun read(root: Any, path: String, index: Int?): Any? {
        var node: Any? = root
        for (part in path.split('.').filter { it.isNotEmpty() }) {
            if (node is JSONArray) node = index?.let { node.opt(it) }
            node = (node as? JSONObject)?.opt(part)
        }
        return node
    }

    private fun typeOf(value: Any) = getMapValueType("v", hashMapOf("v" to value))
}
