/*
 * Sets up the SDK for a host app. initialize stores the key, debug flag, fonts, theme colors and
 * platform both in private fields and in configData, and records region and platform in
 * NudgeSessionData. For Android, React Native and Flutter it registers a NudgeLifecycleCapture on
 * the application unless configData.capturingLifecycle shows one exists; in that case the React
 * Native and Flutter paths call Nudge.initialize directly instead. initialize then returns while
 * an IO coroutine registers the optional token and auth callbacks and installs a Picasso singleton
 * backed by an OkHttp disk cache, so those may not be ready right after the call.
 */
package com.zenmevan.nudgecorev2.core

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.utility.debugLog
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Cache
import okhttp3.OkHttpClient

internal object NudgeCore {

    /**
     * Nothing in this object reads these fields back; each initialize overwrites them, and the
     * same values are also copied into configData for other code.
     */
    private var debugMode: Boolean = false
    private var application: Application?=null
    private var apiKey: String = ""
    private var typeface: HashMap<String, Typeface>?=null
    private var themeColors: HashMap<String, String>?=null
    private var platform : String = PLATFORM.ANDROID.value
    /**
     * Region is written to NudgeSessionData first, even for a platform string that matches no
     * branch below. When registerRefreshToken or registerAuth is null, no callback is registered
     * for it.
     */
    fun initialize(application:Application?,apiKey: String, debugMode:Boolean, typeface: HashMap<String, Typeface>?=null, themeColors: HashMap<String, String>?=null, platform : String = PLATFORM.ANDROID.value,region:Region, registerRefreshToken: (suspend () -> String?)? = null,registerAuth: ((String?) -> String)? = null ) {
        NudgeSessionData.region=region
        this.application = application
        this.apiKey = apiKey
        this.debugMode = debugMode
        this.typeface = typeface
        this.themeColors = themeColors
        this.platform = platform

        configData._apiKey = apiKey
        configData._debugMode = debugMode
        configData._typeface = typeface
        configData._themeColors = themeColors
        configData._platform = platform

        // The when has no else branch. An unrecognised platform string still stores the settings
        // and starts the coroutine, but it neither updates NudgeSessionData.platform nor registers
        // lifecycle capture.
        when(platform){
            PLATFORM.ANDROID.value ->{
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.ANDROID.ordinal
                // A capture is registered only when none is running yet; a null application
                // registers nothing.
                if (!configData.capturingLifecycle) application?.registerActivityLifecycleCallbacks(
                    NudgeLifecycleCapture(
                        application.applicationContext,
                        apiKey,
                        debugMode,
                        getDeviceInfo = true,
                        getLifecycleInfo = true,
                        typeface,
                        themeColors
                    )
                )
            }
            // Differs from the Android branch: when a capture is already registered,
            // Nudge.initialize runs straight away with the new key and settings, while the
            // existing capture keeps the values it was built with.
            PLATFORM.REACT_NATIVE.value -> {
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.REACT_NATIVE.ordinal
                if (!configData.capturingLifecycle) {
                    if (application != null) {
                        application?.registerActivityLifecycleCallbacks(
                            NudgeLifecycleCapture(
                                application.applicationContext,
                                apiKey,
                                debugMode,
                                getDeviceInfo = true,
                                getLifecycleInfo = true,
                                typeface,
                                themeColors
                            )
                        )
                    }
                }else{
                    Nudge.initialize(apiKey,debugMode ,getDeviceInfo = true,getLifecycleInfo = true,typeface,themeColors)
                }
            }
            // Same steps as the React Native branch; only the stored platform value and ordinal
            // differ.
            PLATFORM.FLUTTER.value -> {
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.FLUTTER.ordinal
                if (!configData.capturingLifecycle) {
                    if (application != null) {
                        application?.registerActivityLifecycleCallbacks(
                            NudgeLifecycleCapture(
                                application.applicationContext,
                                apiKey,
                                debugMode,
                                getDeviceInfo = true,
                                getLifecycleInfo = true,
                                typeface,
                                themeColors
                            )
                        )
                    }
                }else{
                    Nudge.initialize(apiKey,debugMode ,getDeviceInfo = true,getLifecycleInfo = true,typeface,themeColors)
                }
            }
        }
        debugLog("platform", platform)
        // A new scope is made on every call and the Job is not kept, so these steps are neither
        // awaited nor cancelled and run after initialize has returned.
        CoroutineScope(Dispatchers.IO).launch {
            // Register callbacks asynchronously
            registerRefreshToken?.let { NudgeTokenManager.registerRefreshToken(it) }
            registerAuth?.let { NudgeAuthManager.shared.registerAuth(it) }
            // Initialize network clients asynchronously
            val cacheSize = (10 * 1024 * 1024).toLong() // 10 MB cache
            // With a null application both the cache and the Picasso instance are null: the OkHttp
            // client is built with no disk cache and no singleton is installed.
            val cache = application?.let { Cache(it.cacheDir, cacheSize) }
            val okHttpClient = OkHttpClient.Builder().cache(cache).build()

            // Initialize Picasso asynchronously
            val picasso = application?.let {
                // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, halving the
                // memory of decoded images.
                Picasso.Builder(it).downloader(OkHttp3Downloader(okHttpClient))
                    .defaultBitmapConfig(Bitmap.Config.RGB_565) .build()
            }
            if (picasso != null) {
                // Picasso accepts a singleton only once; a later initialize, or a host that
                // installed its own, keeps the existing one.
                try {
                    Picasso.setSingletonInstance(picasso)
                } catch (e: IllegalStateException) {
                    debugLog("Picasso", "Singleton already set")
                    // The rejected instance and its cache are released so the unused client does
                    // not keep the cache directory open.
                    picasso.shutdown()
                    cache?.close()
                }
            }
        }
    }
}
