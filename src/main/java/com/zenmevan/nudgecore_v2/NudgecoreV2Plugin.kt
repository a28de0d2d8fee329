/*
 * Bridges a Flutter app to the Nudge core Android SDK. Calls arriving on the "coreServicesNudge"
 * method channel are routed by name to handlers. Each handler checks its arguments and forwards to
 * Nudge or NudgeCore, usually on an IO coroutine, and replies success before that work finishes.
 * Component-capture messages on a separate BasicMessageChannel become internal SDK events, with a
 * screenshot taken from the Flutter renderer. VIEW deep links are parsed, stored and pushed to
 * Dart. When the SDK needs a refresh token or auth key, a request is posted to Dart and a thread
 * blocks on a CompletableDeferred until Dart sends the answer back.
 */
package com.zenmevan.nudgecore_v2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeAuthManager
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.core.NudgeLifecycleCapture
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.repository.ScreenshotHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** NudgecoreV2Plugin */
class NudgecoreV2Plugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    lateinit var channel: MethodChannel
    private var pingPongChannel: MethodChannel? = null
    /**
     * Receives the component-capture messages that handleMessage decodes; recreated together with
     * channel in setupChannels.
     */
    private lateinit var dataChannel: BasicMessageChannel<Any>
    private lateinit var context: Context
    private lateinit var flutterEngine: FlutterEngine
    /**
     * This instance's own engine binding, preferred over the companion's shared one when channels
     * are rebuilt on activity attach.
     */
    private var ownPluginBinding: FlutterPluginBinding? = null
    private var activity: Activity? = null
    /**
     * Last deep link parsed by handleIntent; stays null until a VIEW intent with data arrives, and
     * getDeepLinkData then returns null.
     */
    private var currentDeepLinkData: DeepLinkData? = null
    private var _key: String? = null
    private var _token: String? = null
    private var _opt: Boolean = false
    private var _keyOpt: Boolean = false
    /**
     * Completed by handleSendRefreshToken and awaited by getToken, which swaps in a fresh instance
     * once this one has been completed.
     */
    private var tokenDeferred = CompletableDeferred<String>()
    /**
     * Same handshake as tokenDeferred, but for auth keys: completed by handleSendAuthKey, awaited
     * by getAuthToken.
     */
    var keyDeferred = CompletableDeferred<String>()

    // Add companion object to maintain channel references
    companion object {
        private const val TAG = "NudgeCoreV2Plugin"
        val callbackChannelSet = mutableSetOf<MethodChannel>()
        private const val NATIVE_VIEW_KEY = "NudgeNativeView"
        private const val STORY_TRAY_VIEW_KEY = "NudgeStoryTrayView"
        private const val CHANNEL_NAME = "coreServicesNudge"
        private const val CALLBACK_CHANNEL_NAME = "coreCallbackNudge"
        private const val AC_CALLBACK_CHANNEL_NAME = "coreAppComponentNudge"
        private const val DATA_CALLBACK_CHANNEL_NAME = "dataCallbackNudge"  
        // Held in the companion, so every plugin instance shares it. onAttachedToActivity rebuilds
        // channels from the instance's own engine binding when it has one.
        private lateinit var flutterPluginBinding: FlutterPluginBinding
        private val NUDGE_DOMAIN = "zenmevan.com/"
        private var listenerEngineId: String? = null
        private val engineChannels = mutableMapOf<String, MethodChannel>()
    }

    /**
     * context must be assigned before setupChannels runs, because setupChannels calls
     * initializeNudgeCallback, which passes context to NudgeCallbackHandler before setupChannels
     * sets it itself.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        Log.d(TAG, "==> onAttachedToEngine called with binding: $binding")
        // Store the binding and initialize shared resources
        flutterPluginBinding = binding
        // Kept per instance so a later onAttachedToActivity rebuilds channels on this engine even
        // if another instance has since overwritten the companion binding.
        ownPluginBinding = binding
        this.flutterEngine = binding.flutterEngine
        this.context = binding.applicationContext
        
        // Initialize channels with the current binding
        setupChannels(flutterPluginBinding)
        Log.d(TAG, "==> Registering platform views")
        registerPlatformViews(flutterPluginBinding)
        Log.d(TAG, "==> Initializing Nudge callback")
        initializeNudgeCallback()
    }

    /**
     * Builds new channel objects on the binding's messenger and replaces the previous references.
     * Any later invokeMethod goes through the newest channel, because the callbacks read the
     * property at call time.
     */
    private fun setupChannels(binding: FlutterPluginBinding, engineId: String? = null) {
        Log.d(TAG, "==> setupChannels called with binding: $binding")
        Log.d(TAG, "==> Setting up MethodChannel: $CHANNEL_NAME")
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        
        Log.d(TAG, "==> Setting up DataChannel: $DATA_CALLBACK_CHANNEL_NAME")
        dataChannel = BasicMessageChannel(binding.binaryMessenger, DATA_CALLBACK_CHANNEL_NAME, StandardMessageCodec.INSTANCE)
        // The reply is always true once handleMessage returns, whether or not the message type was
        // recognised or its data was usable.
        dataChannel.setMessageHandler { message, reply ->
            Log.d(TAG, "==> Received message on DataChannel: $message")
            handleMessage(message)
            reply.reply(true)
        }

        // Single shared method channel for nudge callbacks
        initializeNudgeCallback()
        Log.d(TAG, "==> Callback channel initialized")
        
        // Store application context
        context = binding.applicationContext
        Log.d(TAG, "==> Application context set")
    }

    /**
     * Dart code has to create its platform views with these same key strings to get these
     * factories.
     */
    private fun registerPlatformViews(binding: FlutterPluginBinding) {
        Log.d(TAG, "==> registerPlatformViews called")
        binding.platformViewRegistry.let { registry ->
            Log.d(TAG, "==> Registering NudgeNativeStoryWidgetFactory with key: $STORY_TRAY_VIEW_KEY")
            registry.registerViewFactory(
                STORY_TRAY_VIEW_KEY,
                NudgeNativeStoryWidgetFactory(
                    binding.applicationContext,
                    binding.binaryMessenger
                )
            )
            Log.d(TAG, "==> Registering NudgeNativeViewFactory with key: $NATIVE_VIEW_KEY")
            registry.registerViewFactory(
                NATIVE_VIEW_KEY,
                NudgeNativeViewFactory(
                    binding.applicationContext,
                    binding.binaryMessenger
                )
            )
        }
    }

    /**
     * The lambda reads the channel property each time an event fires, not when it is registered.
     * After setupChannels swaps the channel, events go to the newest one. Calling this again just
     * registers the same forwarding logic again.
     */
    private fun initializeNudgeCallback() {
        Log.d(TAG, "==> initializeNudgeCallback called")
        Log.d(TAG, "==> Initializing NudgeCallbackHandler with channel: $channel")
        NudgeCallbackHandler.initialize(context) { eventName, arguments ->
            try {
                Log.d("NudgecoreV2Plugin", "Sending event to channel: $channel")
                // Send the event on the main thread
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                    channel.invokeMethod(eventName, arguments)
                }
                Log.d("NudgecoreV2Plugin", "Event sent to channel: $channel")
            } catch (e: Exception) {
                Log.e("NudgeCallbackHandler", "Failed to send event to channel $channel: ${e.message}")
            }
        }
    }

    /**
     * Runs after onAttachedToEngine. It stores the activity, listens for later intents, and
     * rebuilds channels and the callback. It then processes the intent that launched the activity,
     * so a deep link that cold-started the app still reaches Dart.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        Log.d(TAG, "==> onAttachedToActivity called with binding: $activityPluginBinding")
        activity = activityPluginBinding.activity
        Log.d(TAG, "==> Adding new intent listener")
        activityPluginBinding.addOnNewIntentListener(this)
        
        Log.d(TAG, "==> Reinitializing channels due to activity attachment")
        // Channels are created again here from this instance's own engine binding, falling back to
        // the one held in the companion.
        setupChannels(ownPluginBinding ?: flutterPluginBinding)

        Log.d(TAG, "==> Reinitializing Nudge callback on activity attach")
        initializeNudgeCallback()
        Log.d(TAG, "==> Handling initial intent: ${activity?.intent}")
        // activity was just set, so this reads the launch intent; a non-VIEW intent is ignored by
        // handleIntent.
        handleIntent(activity?.intent)
    }

    /**
     * With activity null, handleIntent can no longer attach the screenshot button, and
     * handleMessage finds no root view or cache directory.
     */
    override fun onDetachedFromActivity() {
        Log.d(TAG, "==> onDetachedFromActivity called")
        activity = null
    }

    /**
     * Only detaches handlers; the channel objects stay referenced, so callbacks registered with
     * NudgeCallbackHandler still target them.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        Log.d(TAG, "==> onDetachedFromEngine called with binding: $binding")
        try {
            Log.d(TAG, "==> Cleaning up channels")
            // Clean up method channel
            channel.setMethodCallHandler(null)
            
            // Clean up data channel
            dataChannel.setMessageHandler(null)
            
            Log.d(TAG, "==> Successfully cleaned up all channels")
        } catch (e: Exception) {
            Log.e(TAG, "==> Error during cleanup: ${e.message}", e)
        }
    }

    /**
     * Restores the activity and intent listener only. Channels are not rebuilt and the current
     * intent is not processed again.
     */
    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        activity = activityPluginBinding.activity
        activityPluginBinding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    private fun getPlatformVersion(): String {
        return "Android ${Build.VERSION.RELEASE}"
    }

    /**
     * Reports every new intent as handled, whatever its action.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        Log.d(TAG, "onNewIntent() called")
        handleIntent(intent)
        return true
    }

    /**
     * Only VIEW intents with data are used. For a link whose text after the domain is "abc/s1",
     * the token is "abc" and the socket id is "s1". Missing parts come back as sentinel strings
     * rather than null.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) {
            intent.data?.let { uri ->
                val uriString = uri.toString()
                Log.d(TAG, "Deep link received: $uriString")
                
                val deepLinkData = DeepLinkData(
                    screenshotToken = extractTokenFromUrl(uriString),
                    socketId = extractSocketIdFromUrl(uriString),
                    url = uriString
                )
                
                // Store the deep link data
                currentDeepLinkData = deepLinkData
                // A link carrying a screenshot token turns on page-capture mode; the token authorises its uploads.
                if (deepLinkData.screenshotToken != "null") {
                    NudgeSessionData.authToken = deepLinkData.screenshotToken
                    // The button is attached only on the first switch into screenshot mode, so
                    // later links do not attach it again. It is skipped when no activity is
                    // attached.
                    if (!NudgeSessionData.enableScreenshot) activity?.let { ScreenshotHelper.attachFab(it) }
                    NudgeSessionData.enableScreenshot = true
                }
                
                // Notify Flutter immediately via method channel
                notifyDeepLink(deepLinkData)
            }
        }
    }

    /**
     * Uses the same keys as handleGetDeepLinkData, so pushed and pulled link data have one shape.
     */
    private fun notifyDeepLink(data: DeepLinkData) {
        // Send deep link data to Flutter
        channel.invokeMethod("onDeepLink", mapOf(
            "screenshotToken" to data.screenshotToken,
            "socketId" to data.socketId,
            "url" to data.url
        ))
    }

    /**
     * The token is everything between the end of the domain and the last slash. Without the
     * domain, indexOf gives -1, so startIndex is 12 and fails the >= 13 test, giving "null". With
     * only one segment after the domain ("…/abc"), the last slash is the domain's own, so endIndex
     * < startIndex and the result is also "null".
     */
    private fun extractTokenFromUrl(url: String): String {
        try {
            // Find the start of the token after "zenmevan.com/"
            val startIndex = url.indexOf("zenmevan.com/") + "zenmevan.com/".length
            // Find the end of the token before the last "/"
            val endIndex = url.lastIndexOf("/")
            
            return if (startIndex >= "zenmevan.com/".length && endIndex >= 0 && endIndex > startIndex) {
                url.substring(startIndex, endIndex)
            } else {
                "null"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting token: ${e.message}")
            return "null"
        }
    }

    /**
     * Independent of the domain: always the text after the final slash. A link ending in "/" gives
     * "No socket ID found". A single segment after the domain ("…/abc") yields socket id "abc"
     * while the token is "null".
     */
    private fun extractSocketIdFromUrl(url: String): String {
        try {
            // Get the last segment after the final slash
            val lastSlashIndex = url.lastIndexOf("/")
            if (lastSlashIndex == -1 || lastSlashIndex == url.length - 1) {
                return "No socket ID found"
            }

            return url.substring(lastSlashIndex + 1)
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting socket ID: ${e.message}")
            return "Error extracting socket ID"
        }
    }

    /**
     * Holds the parsed strings; fields may hold the sentinel values from the extract functions
     * rather than real data.
     */
    private data class DeepLinkData(
        val screenshotToken: String,
        val socketId: String,
        val url: String
    )
    /**
     * Each construction registers two lifecycle callbacks on the Application: a new
     * NudgeLifecycleCapture and this object. Creating it twice registers both again.
     */
    class NudgeFLutterLifecycleCapture(context: Context) : Application.ActivityLifecycleCallbacks {
        init {
            // Throws ClassCastException if the application context is not an Application. Both a
            // new NudgeLifecycleCapture and this instance are registered.
            val app = context.applicationContext as Application
            app.registerActivityLifecycleCallbacks(
                NudgeLifecycleCapture(context, null, null, true, true, null, null)
            )
            app.registerActivityLifecycleCallbacks(this)
        }

        override fun onActivityResumed(activity: Activity) {
            // The most recently resumed activity becomes current.
            currentActivity = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only if the destroyed activity is still current, so destroying an older
            // activity after a newer one resumed keeps the newer one.
            if (currentActivity == activity) {
                currentActivity = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) {}

        companion object {
            /**
             * Only the lifecycle callbacks above can change it.
             */
            var currentActivity: Activity? = null
                private set
        }
    }

    /**
     * Re-registers the same event-forwarding lambda as initializeNudgeCallback on every call, then
     * routes by method name. Exceptions thrown while a handler runs synchronously become
     * METHOD_CALL_ERROR. Failures inside the coroutines the handlers launch never reach result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Ensure the callback handler is initialized
            NudgeCallbackHandler.initialize(context) { eventName, arguments ->
                try {
                    Log.d("NudgecoreV2Plugin", "Sending event to channel: $channel")
                    // Send the event on the main thread
                    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                        channel.invokeMethod(eventName, arguments)
                    }
                    Log.d("NudgecoreV2Plugin", "Event sent to channel: $channel")
                } catch (e: Exception) {
                    Log.e("NudgeCallbackHandler", "Failed to send event to channel $channel: ${e.message}")
                }
            }

            // Unknown method names get notImplemented, so Dart sees a MissingPluginException
            // rather than an error code.
            when (call.method) {
                "getPlatformVersion" -> result.success(getPlatformVersion())
                "nudge_initialise" -> handleNudgeInitialize(call, result)
                "nudge_user_identify" -> handleUserIdentifier(call, result)
                "nudge_track" -> handleTrack(call, result)
                "nudge_user_sign_out" -> handleUserSignOut(result)
                "nudge_clear_nudges" -> {
                    // Runs synchronously on the calling thread before success is sent.
                    Nudge.getInstance().clearNudges()
                    result.success(true)
                }
                "getDeepLinkData" -> handleGetDeepLinkData(result)
                "nudge_get_user_details" -> handleGetUserDetails(call, result)
                "nudge_send_refresh_token" -> handleSendRefreshToken(call, result)
                "nudge_send_auth_key" -> handleSendAuthKey(call, result)
                "nudge_send_opt" -> handleSendOpt(call, result)
                "nudge_send_key_opt" -> handleSendKeyOpt(call, result)
                "nudge_add_leads" -> handleAddLeads(call, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling method call: ${e.message}")
            result.error("METHOD_CALL_ERROR", e.message, null)
        }
    }

    /**
     * The result is handed to GetUserDetailsBlock on Main; this method sends no reply itself.
     */
    private fun handleGetUserDetails(call: MethodCall, result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.Main).launch {
            GetUserDetailsBlock(result).execute()
        }
    }

    /**
     * Missing optional arguments default to no debug mode, region "IN" and both opt flags off.
     * Only an absent or empty apiKey is rejected.
     */
    private fun handleNudgeInitialize(call: MethodCall, result: MethodChannel.Result) {
        val apiKey = call.argument<String>("apiKey")
        val debugMode = call.argument<Boolean>("debugMode") ?: false
        val regionString = call.argument<String>("region") ?: "IN"
        val optKey = call.argument<Boolean>("optKey") ?: false
        val optToken = call.argument<Boolean>("optToken") ?: false

        if (apiKey.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "API key is required", null)
            return
        }

        Log.d(TAG, "Initializing Nudge Core SDK")
        // Any region string other than "US" maps to IN, so "us" or "EU" both become IN.
        val region = if (regionString == "US") Region.US else Region.IN

        NudgeCore.initialize(
            application = null,
            apiKey = apiKey,
            debugMode = debugMode,
            region = region,
            platform = "Flutter",
            registerRefreshToken = if (optToken) { { getToken() } } else null,
            registerAuth = if (optKey) {{ key -> 
                Log.d("NudgeV2Plugin", "Key: $key")
                key?.let { 
                    // A null key, or a null from getAuthToken, becomes an empty string before
                    // reaching the SDK.
                    getAuthToken(it) ?: ""
                } ?: ""
            }} else null
        )
        // Success is sent as soon as NudgeCore.initialize returns.
        result.success(true)
    }

    /**
     * Only externalId is checked before replying; the other fields are read inside the IO
     * coroutine. Dart gets success before userIdentifier has run and never hears whether it
     * failed.
     */
    private fun handleUserIdentifier(call: MethodCall, result: MethodChannel.Result) {
        val externalId = call.argument<String>("externalId")

        if (externalId.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "External ID is required", null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val name = call.argument<String>("name")
            val email = call.argument<String>("email")
            val phoneNumber = call.argument<String>("phoneNumber")
            val properties = call.argument<Map<String, Any>>("properties")
            // Properties are normalised by modifyProps before reaching the SDK, as in handleTrack
            // and handleAddLeads.
            val props = properties?.let { modifyProps(it) }
            val referralCode = call.argument<String>("referralCode")
            Nudge.getInstance().userIdentifier(externalId, name, email, phoneNumber, props, referralCode)
        }
        result.success(true)
    }

    /**
     * Properties are converted on the calling thread; only the track call itself runs on IO, after
     * success has already been sent.
     */
    private fun handleTrack(call: MethodCall, result: MethodChannel.Result) {
        val event = call.argument<String>("event")
        if (event.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "Event name is required", null)
            return
        }

        val properties = call.argument<Map<String, Any>>("properties")
        val props = properties?.let { modifyProps(it) }

        CoroutineScope(Dispatchers.IO).launch {
            Nudge.getInstance().track(event, props)
        }
        result.success(true)
    }

    /**
     * Success is returned without waiting for sign-out to finish.
     */
    private fun handleUserSignOut(result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.IO).launch {
            Nudge.getInstance().userSignOut()
        }
        result.success(true)
    }

    /**
     * Returns null to Dart when no VIEW link has arrived yet.
     */
    private fun handleGetDeepLinkData(result: MethodChannel.Result) {
        val deepLinkMap = currentDeepLinkData?.let {
            mapOf(
                "screenshotToken" to it.screenshotToken,
                "socketId" to it.socketId,
                "url" to it.url
            )
        }
        result.success(deepLinkMap)
    }

    /**
     * A token sent while a request is pending wakes getToken. A token sent when nothing is pending
     * completes the current deferred. The next getToken then sees it completed, replaces it and
     * waits for another reply, so Dart must answer each nudge_refresh_token request.
     */
    private fun handleSendRefreshToken(call: MethodCall, result: MethodChannel.Result) {
        val token = call.argument<String>("token")
        if (token.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "Token is required", null)
            return
        }
        Log.d("NudgeV2Plugin", "Refresh token received")

        _token = token
        // Completes the request getToken is waiting on, if any.
        if (!tokenDeferred.isCompleted) {
            tokenDeferred.complete(token)
        }
        result.success(true)
    }

    /**
     * Mirrors handleSendRefreshToken for keys: each nudge_auth_key request needs its own reply
     * from Dart.
     */
    private fun handleSendAuthKey(call: MethodCall, result: MethodChannel.Result) {
        val key = call.argument<String>("key")
        if (key.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "Key is required", null)
            return
        }
        Log.d("NudgeV2Plugin", "Auth key received")
        _key = key
        // Completes the request getAuthToken is waiting on, if any.
        if (!keyDeferred.isCompleted) {
            keyDeferred.complete(key)
        }
        result.success(true)
    }

    /**
     * A missing "opt" is an error. True registers getToken as the refresh-token provider; false
     * registers nothing and leaves any earlier provider in place.
     */
    private fun handleSendOpt(call: MethodCall, result: MethodChannel.Result) {
        // The run block returns from handleSendOpt itself, so _opt keeps its old value when the
        // argument is missing.
        _opt = call.argument<Boolean>("opt") ?: run {
            result.error("INVALID_ARGUMENTS", "Opt is required", null)
            return
        }
        Log.d("NudgeV2Plugin", "handleSendOpt: Opt: $_opt")
        if (_opt) {
            NudgeTokenManager.registerRefreshToken {
                getToken()
            }
        }
        Log.d("NudgeV2Plugin", "handleSendOpt: Token: ")
        result.success(true)
    }

    /**
     * Blocks the calling thread until Flutter sends a token through nudge_send_refresh_token. The
     * request is posted to Main and the reply is also handled on Main, so this must be called off
     * the main thread. Each call after an answered one waits for a new token.
     */
    private fun getToken(): String {
        return runBlocking {
            // A completed deferred means the previous request was answered, so a fresh one is
            // made. The very first call uses the initial deferred unless Dart already completed
            // it.
            if (tokenDeferred.isCompleted) tokenDeferred = CompletableDeferred()
            // Two overlapping calls can both find the same uncompleted deferred; a single reply
            // from Dart then releases both.
            val pending = tokenDeferred

            Log.d("NudgeV2Plugin", "Here, getToken")
            val params = hashMapOf(
                "TYPE" to "CORE",
                "METHOD" to "nudge_refresh_token",
                "ACTION" to "SUCCESS"
            )
            Log.d("NudgeV2Plugin", "params: $params")
            // Send params to UI

            CoroutineScope(Dispatchers.Main).launch {
                channel.invokeMethod("nudge_refresh_token", params)
            }
            pending.await()
        }
    }

    /**
     * Same pattern as handleSendOpt but for auth keys. True registers a provider with
     * NudgeAuthManager that blocks in getAuthToken for each key.
     */
    private fun handleSendKeyOpt(call: MethodCall, result: MethodChannel.Result) {
        _keyOpt = call.argument<Boolean>("opt") ?: run {
            result.error("INVALID_ARGUMENTS", "Opt is required", null)
            return
        }
        Log.d("NudgeV2Plugin", "handleSendKeyOpt: Opt: $_keyOpt")
        if (_keyOpt) {
            NudgeAuthManager.shared.registerAuth { key ->
                Log.d("AuthKey", "Key: $key")
                key?.let {
                    getAuthToken(it) ?: ""
                } ?: ""
            }
        }
        Log.d("NudgeV2Plugin", "handleSendKeyOpt: Token: ")
        result.success(true)
    }

    /**
     * Works like getToken: posts nudge_auth_key with the key to Flutter, then blocks until
     * keyDeferred completes. The key only travels in the request.
     */
    private fun getAuthToken(key: String): String? {
        return runBlocking {
            // Same reset as in getToken, so each key request waits for its own answer.
            if (keyDeferred.isCompleted) keyDeferred = CompletableDeferred()
            val pending = keyDeferred
            val params = hashMapOf(
                "TYPE" to "CORE",
                "METHOD" to "nudge_auth_key",
                "ACTION" to "SUCCESS",
                "key" to key
            )
            // Ask the Flutter side for the auth key and wait for it
            CoroutineScope(Dispatchers.Main).launch {
                channel.invokeMethod("nudge_auth_key", params)
            }
            pending.await()
        }
    }

    /**
     * The list is rejected only when absent or empty. Entries without a string externalId are
     * skipped silently. For [{name:"a"}, {externalId:"x"}] one lead is sent. If every entry is
     * skipped, addLeads gets an empty list and Dart still gets success.
     */
    private fun handleAddLeads(call: MethodCall, result: MethodChannel.Result) {
        val leadsData = call.argument<List<Map<String, Any>>>("leads")

        Log.d("Leads Array", leadsData.toString())
        
        if (leadsData.isNullOrEmpty()) {
            result.error("INVALID_ARGUMENTS", "Leads are required", null)
            return
        }
        
        val leads = mutableListOf<Nudge.NudgeReferralLead>()
        for (lead in leadsData) {
            val externalId = lead["externalId"] as? String ?: continue
            val name = lead["name"] as? String
            val email = lead["email"] as? String
            val phoneNumber = lead["phoneNumber"] as? String
            // Unchecked cast: a map with non-string keys passes here and only fails when iterated.
            val properties = lead["properties"] as? Map<String, Any>
            val props = properties?.let {
               modifyProps(it)
            }

            Log.d("Lead Object", lead.toString())
            
            leads.add(Nudge.NudgeReferralLead(
                externalId = externalId,
                name = name,
                email = email,
                phoneNumber = phoneNumber,
                properties = props
            ))
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            Nudge.getInstance().addLeads(leads)
        }
        result.success(true)
    }

    /**
     * Values become whole Ints, other numbers, strings or booleans; everything else, including
     * nested maps and lists, becomes its toString. A Double 3.0 becomes Int 3, and 2.5 stays 2.5.
     * A Long 5000000000 stays a Long, because toInt wraps it to 705032704, which does not match
     * its double value.
     */
    fun modifyProps(props: Map<String, Any>): HashMap<String, Any> {
        val modified = hashMapOf<String, Any>()

        for ((key, value) in props) {
            val converted: Any = when (value) {
                is Number -> {
                    // If it's a whole number, cast to Int; otherwise keep as Double
                    if (value.toDouble() == value.toInt().toDouble()) value.toInt() else value
                }
                is String, is Boolean -> value
                else -> value.toString() // Fallback for unknown types
            }
            modified[key] = converted
        }

        return modified
    }

    /**
     * Two message types are handled. SEND_TARGET_DETAILS forwards one component map.
     * SEND_ALL_COMPONENTS takes a screenshot, saves it as a PNG and forwards the component list
     * with the file path and size. Anything else is only logged.
     */
    private fun handleMessage(message: Any?) {
        Log.d("NudgeCallbackHandler", "handleMessage: $message")
        val messageMap = message as? HashMap<String, Any>
        val messageType = messageMap?.get("message_type") as? String

        if (messageType == "SEND_TARGET_DETAILS") {
            // Handle component details message
            val details = messageMap?.get("data") as? HashMap<String, Any>
            if (details != null) {
                Log.d("NudgeCallbackHandler", "SEND_TARGET_DETAILS message received: $details")
                captureComponent(details)
                return
            } else {
                Log.e("NudgeCallbackHandler", "No details found in SEND_TARGET_DETAILS message")
            }
            return
        } else if (messageType == "SEND_ALL_COMPONENTS") {
            // Handle all components details message
            val data = messageMap?.get("data") as? HashMap<String, Any>
            val components = data?.get("components") as? ArrayList<HashMap<String, Any>>
            val screenshotPath = data?.get("screenshot_path") as? String
            var screenshotHeight = data?.get("ss_height") as? Double
            var screenshotWidth = data?.get("ss_width") as? Double
            // Capture the screenshot immediately using the Flutter renderer's bitmap.
            val activity = activity
            val rootView = activity?.window?.decorView?.rootView
            rootView?.setDrawingCacheEnabled(true)
            // Reads the current frame from the Flutter renderer; the drawing-cache toggles around
            // it are separate from this capture.
            val bitmap: Bitmap? = flutterEngine.renderer.getBitmap()
            rootView?.setDrawingCacheEnabled(false)
            // When a bitmap exists, its own size replaces the ss_height and ss_width sent from
            // Dart.
            if (bitmap != null) {
                screenshotHeight = bitmap.height.toDouble()
            }
            if (bitmap != null) {
                screenshotWidth = bitmap.width.toDouble()
            }
            try {
                                        // Generate a unique file name
                val file = File(activity?.cacheDir, "screenshot_${System.currentTimeMillis()}.png")

                // Save the bitmap as a PNG file
                FileOutputStream(file).use { stream ->
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }

                // Without a bitmap nothing is dispatched for this message.
                if (bitmap == null) {
                    Log.e("ScreenshotPlugin", "Bitmap is null, cannot capture screenshot")
                    return
                }

                // Pass the absolute file path along with the components
                val filePath = file.absolutePath
                Log.d("ScreenshotPlugin", "Bitmap captured, size: ${bitmap?.width}x${bitmap?.height}")
                Log.d("NudgeCallbackHandler", "SEND_ALL_COMPONENTS message received: $screenshotHeight, $screenshotWidth")
                if (components != null) {
                    Log.d("NudgeCallbackHandler", "SEND_ALL_COMPONENTS message received: $components, $screenshotHeight, $screenshotWidth")
                    // The path passed on is the newly written file, not screenshot_path from the
                    // message. Sizes are truncated to Int, e.g. 1920.0 becomes 1920.
                    captureAllComponents(components, filePath, screenshotHeight?.toInt(), screenshotWidth?.toInt())
                } else {
                    Log.e("NudgeCallbackHandler", "No components found in SEND_ALL_COMPONENTS message")
                }
            } catch (e: Exception) {
                Log.e("ScreenshotPlugin", "Error capturing screenshot: ${e.message}", e)
            }
            
            return
        }

        Log.e("NudgeCallbackHandler", "Unknown message type: $messageType")
    }

    /**
     * FileProvider only resolves the authority packageName + ".nudge.provider" if a provider with
     * that authority is declared in the manifest. A missing file throws IllegalArgumentException
     * before that lookup.
     */
    private fun getFileUriFromPath(filePath: String): Uri {
        val file = File(filePath)
        
        // Check if the file exists before building a URI for it
        if (!file.exists()) {
            // Log an error if the file isn't found
            android.util.Log.e("NudgeCoreV2Plugin", "File does not exist at path: $filePath")
            throw IllegalArgumentException("File does not exist at path: $filePath")
        }
        
        // Use the context's package name for the provider authority
        val authority = "${context.packageName}.nudge.provider"
        return FileProvider.getUriForFile(context, authority, file)
    }

    /**
     * Payload shape: {"components": {"props": list}} plus screenshot_path, ss_height and ss_width,
     * each added only when not null. It is dispatched as event "3_TO_1".
     */
    private fun captureAllComponents(data : ArrayList<HashMap<String, Any>>, screenshotPath: String?, screenshotHeight: Int?, screenshotWidth: Int?) {
        Log.d("NudgeCoreV2Plugin", "Capturing all components, screenshot path: $screenshotPath, height: $screenshotHeight, width: $screenshotWidth")
        val d : HashMap<String, Any?> = hashMapOf()
        val m : HashMap<String, Any> = hashMapOf(
            "props" to data
        )
        d["components"] = m
        if (screenshotPath != null) d["screenshot_path"] = screenshotPath
        if (screenshotHeight != null) d["ss_height"] = screenshotHeight
        if (screenshotWidth != null) d["ss_width"] = screenshotWidth
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("3_TO_1", d))

    }

    /**
     * Wraps the single map in a one-element list, so the shape matches captureAllComponents but
     * without screenshot keys, and dispatches it as "3_TO_1_NUDGES".
     */
    private fun captureComponent(data : HashMap<String, Any>) {
        val d : HashMap<String, Any?> = hashMapOf()
        val m : HashMap<String, Any> = hashMapOf(
            "props" to arrayListOf(data)
        )
        d["components"] = m
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("3_TO_1_NUDGES", d))
    }


}
