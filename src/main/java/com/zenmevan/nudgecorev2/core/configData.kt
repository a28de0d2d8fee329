/*
 * Holds shared mutable settings as companion-object fields that are read and written directly. The
 * typeface and theme maps stay null until assigned.
 */
package com.zenmevan.nudgecorev2.core

import android.graphics.Typeface

import com.zenmevan.nudgecorev2.models.enums.PLATFORM

class configData {
    companion object{
        var _typeface: HashMap<String,Typeface>? = null
        var _themeColors: HashMap<String,String>? = null
        var _debugMode: Boolean = false
        var _apiKey:String = ""
        var _platform:String = PLATFORM.ANDROID.value
        var capturingLifecycle: Boolean = false
    }
}
