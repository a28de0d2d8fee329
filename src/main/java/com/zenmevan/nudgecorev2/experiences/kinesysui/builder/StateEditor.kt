package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import org.json.JSONArray
import org.json.JSONObject

/** How a submitted value is typed. */
enum class SVType { STRING, NUM, JSONARRAY, BOOLEAN, NULL }

fun String?.svType(): SVType = when {
    this == null -> SVType.NULL
    this == "true" || this == "false" -> SVType.BOOLEAN
    toDoubleOrNull() != null -> SVType.NUM
    trim().startsWith("[") && runCatching { JSONArray(this) }.isSuccess -> SVType.JSONARRAY
    else -> SVType.STRING
}

fun String?.asSVJsonArray(): Iterable<Any?> = JSONArray(this ?: "[]").let { a -> (0 until a.length()).map { a.opt(it) } }

/**
 * Form state kept in the page's local vars map (read back as {{L.key}}). Arrays are stored as
 * their JSON text.
 */
object StateEditor {
    enum class Modify { ADD, REMOVE }

    /** Fills placeholders in the expression, then evaluates + - * / and parentheses when it is arithmetic. */
    fun processAndEvaluate(function: String, position: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?, index: HashMap<String, String>): Any? {
        val text = TemplateResolver.resolve(null, function, position, data, vars, meta, index).first
        return Arithmetic(text.replace(" ", "")).value()?.let { if (it % 1.0 == 0.0) it.toLong() else it } ?: text
    }

    fun setValue(key: String, value: String?, map: HashMap<String, String>) {
        map[key] = value ?: ""
    }

    fun setArray(key: String, values: Iterable<Any?>, map: HashMap<String, String>) {
        map[key] = JSONArray(values.toList()).toString()
    }

    fun setFromString(key: String, value: String?, map: HashMap<String, String>) {
        map[key] = value.toBoolean().toString()
    }

    /** Adds the value to, or removes every equal value from, the array stored under key. */
    fun modifyArray(key: String, value: Any, modify: Modify, map: HashMap<String, String>) {
        val list = map[key]?.takeIf { it.svType() == SVType.JSONARRAY }.asSVJsonArray().toMutableList()
        if (modify == Modify.ADD) list.add(value) else list.removeAll { it.toString() == value.toString() }
        setArray(key, list, map)
    }

    /** Recursive descent over numbers; null when the text is not a whole arithmetic expression. */
    private class Arithmetic(val s: String) {
        var i = 0
        fun value(): Double? = runCatching { expr().takeIf { i == s.length && s.isNotEmpty() } }.getOrNull()
        fun expr(): Double { var v = term(); while (i < s.length && s[i] in "+-") { v = if (s[i++] == '+') v + term() else v - term() }; return v }
        fun term(): Double { var v = unit(); while (i < s.length && s[i] in "*/") { v = if (s[i++] == '*') v * unit() else v / unit() }; return v }
        fun unit(): Double {
            if (s[i] == '(') { i++; val v = expr(); require(s[i++] == ')'); return v }
            if (s[i] == '-') { i++; return -unit() }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            return s.substring(start, i).toDouble()
        }
    }
}
