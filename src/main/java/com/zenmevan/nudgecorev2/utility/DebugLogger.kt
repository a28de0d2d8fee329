/*
 * Wraps Android logging under tags prefixed with "NUDGE ". The info and debug levels write only
 * while NudgeSessionData.debugMode is true, and the error level always writes. The logWithSentinel
 * overloads reuse these paths: a text message goes to the error level and an interaction record
 * goes to the debug level. The top-level functions forward to the object so callers can log
 * without naming DebugLogger.
 */
package com.zenmevan.nudgecorev2.utility

import android.util.Log
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.models.NudgeSessionData

object DebugLogger {
    /**
     * Written only in debug mode; the shared "NUDGE " prefix lets all library output be filtered
     * with one tag match.
     */
    fun infoLog(tag: String, message: String){
        if(NudgeSessionData.debugMode) Log.i("NUDGE $tag", message)
    }

    /**
     * Silent unless debug mode is on; the throwable, when given, is appended to the log entry with
     * its stack trace.
     */
    fun debugLog(tag: String, message: String, e: Throwable? = null){
        if(NudgeSessionData.debugMode) Log.d("NUDGE $tag", message, e)
    }

    /**
     * Writes at error level even when debug mode is off, unlike infoLog and debugLog.
     */
    fun errorLog(tag: String, message: String, e: Throwable? = null, category: SentinelCategory? = null, subCategory: SentinelSubCategory? = null){
        Log.e("NUDGE $tag", message, e)
        when {
            e == null ->{
                when(tag){
                    "KINESYS" -> {}
                }
            }
        }
    }

    fun errorLog(tag: String, message: String, category: SentinelCategory?, subCategory: SentinelSubCategory?) =
        errorLog(tag, message, null, category, subCategory)

    /**
     * Goes through errorLog, so this message reaches the log even outside debug mode.
     */
    fun logWithSentinel(tag: String, message: String, category: SentinelCategory? = null, subCategory: SentinelSubCategory? = null, code: Int = 0){
        errorLog(tag, message, null)
    }

    /** Interaction records (answered fwi, opened root) are only debug-logged. */
    fun logWithSentinel(tag: String, record: Any, interaction: Any? = null) = debugLog(tag, "$record ${interaction ?: ""}")
}

fun debugLog(tag: String, message: String, e: Throwable? = null) = DebugLogger.debugLog(tag, message, e)

/**
 * Logs at debug level through DebugLogger.debugLog, so its output appears only in debug mode.
 */
fun debugLogError(tag: String, message: String, e: Throwable?) = DebugLogger.debugLog(tag, message, e)

fun infoLog(tag: String, message: String) = DebugLogger.infoLog(tag, message)

fun errorLog(tag: String, message: String, e: Throwable? = null, category: SentinelCategory? = null, subCategory: SentinelSubCategory? = null) =
    DebugLogger.errorLog(tag, message, e, category, subCategory)

fun errorLog(tag: String, message: String, category: SentinelCategory?, subCategory: SentinelSubCategory?) =
    DebugLogger.errorLog(tag, message, category, subCategory)

fun errorLog(tag: String, message: String, e: Throwable?, category: String?, subCategory: String?) = DebugLogger.errorLog(tag, message, e)

fun logWithSentinel(tag: String, message: String, category: SentinelCategory? = null, subCategory: SentinelSubCategory? = null) =
    DebugLogger.logWithSentinel(tag, message, category, subCategory)
