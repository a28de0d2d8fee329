package com.zenmevan.nudgecorev2.Sentinel.model

object ParamNameChecks {
    /** Takes (value, name) pairs; throws NullPointerException naming the first null value. */
    fun checkNotNullPairs(vararg pairs: Any?) {
        for (i in 0 until pairs.size - 1 step 2) {
            if (pairs[i] == null) throw NullPointerException("Parameter specified as non-null is null: ${pairs[i + 1]}")
        }
    }
}

fun checkNotNullPairs(vararg pairs: Any?) = ParamNameChecks.checkNotNullPairs(*pairs)
