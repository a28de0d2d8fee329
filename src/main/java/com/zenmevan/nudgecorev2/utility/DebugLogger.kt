package com.zenmevan.nudgecorev2.utility

import android.util.Log
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.models.NudgeSessionData

object DebugLogger {
    /**
     * Info and debug output appear only in debug mode. Every tag is prefixed with "NUDGE ".
     */
    fun infoLog(tag: String, message: String){
        if(NudgeSessionData.debugMode) Log.i("NUDGE $tag", message)
    }

    fun debugLog(tag: String, message: String){
        if(NudgeSessionData.debugMode) Log.d("NUDGE $tag", message)
    }

    /**
     * Errors are written to logcat whether or not debug mode is on.
     */
    fun errorLog(tag: String, message: String, throwable: Throwable?){
        Log.e("NUDGE $tag", message)
        when {
            throwable == null ->{
                when(tag){
                    "KINESYS" -> {}
                }
            }
        }
    }
    /**
     * category, subCategory and code are not used; only the tag and message reach errorLog.
     */
    fun logWithSentinel(tag: String, message: String, category: SentinelCategory, subCategory: SentinelSubCategory, code: Int){
        errorLog(tag, message, null)
    }
}
