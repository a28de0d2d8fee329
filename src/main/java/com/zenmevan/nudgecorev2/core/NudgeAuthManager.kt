/*
 * Keeps one registered key function on a lazy singleton; getKey passes its argument to it and
 * returns null until registerAuth stores one.
 */
package com.zenmevan.nudgecorev2.core

class NudgeAuthManager private constructor() {

    private var getKeyClosure: ((String?) -> String)? = null

    companion object {
        val shared: NudgeAuthManager by lazy { NudgeAuthManager() }
    }

    internal fun getKey(string: String?): String? {
        return getKeyClosure?.invoke(string)
    }

    fun registerAuth(key: (String?) -> String) {
        println("Api key sent")
        // A later registration replaces the earlier function.
        getKeyClosure = key
    }
}
