package com.zenmevan.nudgecorev2.repository

import android.content.Context
import android.graphics.Typeface
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.DeviceInfo
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.JsonStringListener
import com.zenmevan.nudgecorev2.utility.SdkVersions
import com.zenmevan.nudgecorev2.utility.StringCallback
import com.zenmevan.nudgecorev2.utility.UuidGenerator
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's central repository: session, stored user, config (tasks, assets, fonts, custom APIs,
 * blacklist) and every request to the Nudge server. setup() makes the one shared instance.
 */
class FontRepository(val apiKey: String) {

    var sessionId: String? = UuidGenerator.generateUuid()
        private set
    var refStatus: Boolean? = null
    val coinsQuantities = HashMap<String, Int?>()
    private var user: UserDetails? = null
    private var userRead = false
    @Volatile
    private var config: TaskResult.Success? = null
    private var lastResponse: JSONObject? = null
    private val apiResponses = HashMap<String, String>()

    // Platform code of the "p" header: Flutter and React Native are sent as their Android flavours,
    // as ApiRequests does for custom APIs.
    val platform: Int
        get() = when (NudgeSessionData.platformEnum) { PLATFORM.FLUTTER.ordinal -> PLATFORM.FLUTTER_ANDROID.ordinal; PLATFORM.REACT_NATIVE.ordinal -> PLATFORM.REACT_NATIVE_ANDROID.ordinal; else -> NudgeSessionData.platformEnum }
    val sdkVersions: HashMap<String, String> get() = SdkVersions.sdkVersions
    val deviceDetails: Map<String, Any?>? get() = NudgeSessionData.context?.let { DeviceInfo.getDeviceDetails(it) }
    private val appContext: Context? get() = NudgeSessionData.applicationContext ?: NudgeSessionData.context
    private val prefs get() = appContext?.getSharedPreferences("nudge_repository", Context.MODE_PRIVATE)

    // Other names the code base reads these values by.
    val versions get() = sdkVersions
    val fontName get() = sessionId
    fun sessionId() = sessionId

    /**
     * The stored user: kept in memory, and persisted through LocalBlockStore once a context exists.
     */
    fun loadUserDetails(): UserDetails? {
        if (!userRead) appContext?.let { user = LocalBlockStore(it).getUserDetails(); userRead = true }
        return user
    }

    fun getUserDetails() = loadUserDetails()
    fun userDetails() = loadUserDetails()
    fun getCurrentFont() = loadUserDetails()
    fun getService() = loadUserDetails()

    fun saveUserDetails(details: UserDetails?) {
        user = details
        userRead = true
        appContext?.let { LocalBlockStore(it).apply { saveUserDetails(details); syncUserId() } }
    }

    fun setUserDetails(details: UserDetails?) = saveUserDetails(details)

    // Sends the uid with the session id once per session when referrals are on; the reply's
    // ref_code becomes the user's referral code.
    fun storeUserDetails(details: HashMap<String, String?>, uid: String) {
        refStatus = true
        send("identify", "identify", "PUT", Gson().toJson(details + ("uid" to uid)), RefCodeCallback(this))
    }

    fun identify(data: Map<String, Any?>, referralCode: String?, onResult: Nudge.NudgeResponse?) {
        launchIO("Identifier") { sendIdentifyRequest(data, this, onResult, referralCode) }
    }

    suspend fun track(props: MutableMap<String, Any>, listener: JsonResponseListener) =
        TrackEventRequest(HashMap<String, Any?>(props), this, listener).send()

    // A referral code given with identify is applied with a track call; the reply's referrer name
    // and properties are merged into the stored user.
    fun trackIdentifyEvent(data: MutableMap<String, Any?>, uid: String) {
        DebugLogger.debugLog("Apply Referral Code", "for $uid")
        send("track", "track", "POST", Gson().toJson(data), ApplyReferralCallback(this))
    }

    fun addLeads(payload: HashMap<String, Any>, callback: StringCallback) {
        launchIO("leadAddition") { LeadAdditionRequest(payload, this, callback).send() }
    }

    suspend fun fetchUserDetailsJson(uid: String): String? {
        val request = newRequest("user/details?uid=$uid", "identify")?.get()?.tag("UserDetails")?.build() ?: return null
        return suspendCancellableCoroutine { ApiRequests.sendRequest(request, "UserDetails", ContinuationResultCallback(it)) }
    }

    // Refreshes the wallet: coins_qty of the user details fills coinsQuantities.
    fun reload() {
        loadUserDetails()?.uid?.let { send("user/details?uid=$it", "identify", "GET", null, CoinsQuantityCallback(this)) }
    }

    fun reset() {
        synchronized(apiResponses) { apiResponses.clear() }
        coinsQuantities.clear()
    }

    fun setCachedCount(count: Map<String, Int?>?) {
        coinsQuantities.clear()
        count?.let { coinsQuantities.putAll(it) }
    }

    fun clearSessionState() {
        sessionId = UuidGenerator.generateUuid()
        refStatus = null
    }

    fun clearCachedState() {
        synchronized(apiResponses) { apiResponses.clear() }
        lastResponse = null
    }

    // Forgets the stored config and its version, so the next start fetches them again.
    fun clearStoredState() {
        prefs?.edit()?.clear()?.apply()
    }

    // -1 while the server's block is on, so queued tracks are not sent; null otherwise.
    fun getRemainingTime(): Int? = appContext?.let { if (LocalBlockStore(it).isBlocked()) -1 else null }

    fun getConfigVersion(): Int? = prefs?.let { if (it.contains(CONFIG_VERSION)) it.getInt(CONFIG_VERSION, 0) else null }

    fun saveConfigVersion(version: Int?) {
        prefs?.edit()?.apply { if (version == null) remove(CONFIG_VERSION) else putInt(CONFIG_VERSION, version) }?.apply()
    }

    /**
     * Fetches the config and, on success, uses and stores it with its version. Suspends until the
     * fetch ends, so task lookups after it see the new tasks.
     */
    suspend fun updateConfig(oldVersion: Int?, newVersion: Int) {
        DebugLogger.debugLog("Cache Update", "Config $oldVersion -> $newVersion")
        val request = try {
            newRequest("config", "init")?.get()?.tag("Fetch")?.build()
        } catch (e: Exception) {
            null
        }
        val result = FetchConfigCoroutine.fetchConfig(this, request)
        if (result is TaskResult.Success) {
            applyConfig(result)
            prefs?.edit()?.putString(CONFIG, result.toJson().toString())?.apply()
            saveConfigVersion(newVersion)
        }
    }

    internal fun cfg(): TaskResult.Success? {
        if (config == null) prefs?.getString(CONFIG, null)?.let { applyConfig(parseConfig(JSONObject(it))) }
        return config
    }

    private fun applyConfig(result: TaskResult.Success) {
        config = result
        NudgeSessionData.baseAssetUrl = result.assetUrl ?: ""
        val fonts = result.fonts ?: return
        CoroutineScope(Dispatchers.IO).launch {
            fonts.keys().forEach { key ->
                getString(key, fonts)?.let { FontDownloader(it, this@FontRepository, NudgeSessionData.baseAssetUrl + it).download() }
            }
        }
    }

    private fun TaskResult.Success.toJson() = JSONObject().put("tasks", tasks).put("assetUrl", assetUrl)
        .put("assets", assets).put("blacklisted_events", blacklistEvent).put("rwd_temps", rewardsTemplates)
        .put("rewards_assets", rewardsAssets).put("fonts", fonts).put("apis", apiData).put("sa", staticAssets)

    private fun parseConfig(json: JSONObject) = TaskResult.Success(
        getJsonArray("tasks", json), getString("assetUrl", json), getJsonObject("assets", json),
        getJsonArray("blacklisted_events", json), getJsonObject("rwd_temps", json), getJsonObject("rewards_assets", json),
        getJsonObject("fonts", json), getJsonObject("apis", json), getJsonObject("sa", json)
    )

    fun getTaskById(taskId: String): JSONObject? {
        val tasks = cfg()?.tasks ?: return null
        for (i in 0 until tasks.length()) {
            val task = tasks.optJSONObject(i)
            if (task != null && getString("id", task) == taskId) return task
        }
        return null
    }

    fun taskDetails(taskId: String) = getTaskById(taskId)
    fun getCampaignJson(taskId: String) = getTaskById(taskId)
    fun getRootByTask(taskId: String) = getTaskById(taskId)

    // Blacklisted event names as keys, so optString(event, "null") is "true" for them.
    fun blacklist(): JSONObject? = cfg()?.blacklistEvent?.let { events ->
        JSONObject().apply { for (i in 0 until events.length()) put(events.optString(i), true) }
    }

    // Asset entry {f, t, tn} for an asset key.
    fun getUpdatedAssets(key: String): JSONObject? = cfg()?.assets?.let { getJsonObject(key, it) }

    // Static SDK assets (mute, unmute, expand, close).
    fun getAssetMap(): JSONObject? = cfg()?.staticAssets
    fun getParams() = getAssetMap()

    // Custom API configs by API id.
    fun getCustomApiConfigs(): JSONObject? = cfg()?.apiData
    fun getConfigJson() = getCustomApiConfigs()

    fun saveResponse(response: JSONObject) {
        lastResponse = response
    }

    // A submit reply that carries a task (a "root" array) opens it and replaces the stored task.
    fun handleSubmit(reply: JSONObject) {
        if (reply.has("root")) submitCall(reply, this)
    }

    fun storeSubmit(reply: JSONObject) {
        if (!reply.has("root")) return
        val tasks = cfg()?.tasks ?: return
        for (i in 0 until tasks.length()) {
            if (getString("id", tasks.getJSONObject(i)) == getString("id", reply)) {
                tasks.put(i, reply)
                return
            }
        }
        tasks.put(reply)
    }

    /**
     * Posts experience actions (opened, clicks, answers...) of a task. The reply goes to the
     * handler, then is handled as a submit reply.
     */
    fun postEvent(campaignId: String, payloadJson: JSONArray, handler: JsonStringHandler, idempotentKey: String? = null) {
        val body = JSONObject().put("task_id", campaignId).put("uid", loadUserDetails()?.uid)
            .put("session_id", sessionId).put("actions", payloadJson).put("idempotent_key", idempotentKey)
        send("actions", "actions", "POST", body.toString(), SubmitCallback(true, handler, this))
    }

    fun postEvents(campaignId: String, payloadJson: JSONArray, handler: JsonStringHandler) = postEvent(campaignId, payloadJson, handler)
    fun publishToFont(campaignId: String, payloadJson: JSONArray, handler: JsonStringHandler) = postEvent(campaignId, payloadJson, handler)

    // POSTs to a CTA target (a path under baseUrl, or a full URL), e.g. a streak repair.
    fun postRequest(target: String, listener: JsonStringListener) =
        send(target, "customApi", "POST", "{}", ForwardingCallback(listener))

    fun fetch(target: String, listener: JsonStringListener) = postRequest(target, listener)

    /**
     * Custom API call on baseUrl + path. Replies are kept under statusKey; useCache answers from
     * there when a reply is kept.
     */
    fun getRequest(path: String, method: String, taskId: String?, useCache: Boolean, statusKey: String, callback: JsonStringCallback) {
        if (useCache) synchronized(apiResponses) { apiResponses[statusKey] }?.let { return callback.onSuccess(it) }
        DebugLogger.debugLog("custom APIs", "$method $path for task $taskId")
        val verb = method.uppercase()
        send(path, "customApi", verb, if (verb == "GET") null else "{}", object : JsonStringCallback {
            override fun onSuccess(response: String) {
                synchronized(apiResponses) { apiResponses[statusKey] = response }
                callback.onSuccess(response)
            }

            override fun onFailure(error: String) = callback.onFailure(error)
        })
    }

    /**
     * Sends one span of a call the server traced. traceId and spanId are UUIDv7 ids made before
     * and after the call, so their leading 48 bits give its start and end times.
     */
    fun recordSpan(traceId: String, spanId: String, api: String, serverTraceId: String, serverSpanId: String) {
        fun time(id: String) = id.replace("-", "").take(12).toLongOrNull(16) ?: System.currentTimeMillis()
        launchIO("traceApi") { TraceSender(api, this, time(traceId), time(spanId), serverTraceId, serverSpanId).send() }
    }

    fun fontCacheDir(context: Context): File = File(context.cacheDir, "nudge_fonts").apply { mkdirs() }

    fun getTypeface(key: String, ctx: Context) = loadTypeface(key, ctx)

    // Common headers, and the token when refresh tokens are on; null when no token is available.
    private suspend fun newRequest(path: String, api: String): Request.Builder? {
        val builder = Request.Builder()
            .url(if (path.startsWith("http")) path else NudgeSessionData.baseUrl + path)
            .addHeader("Content-Type", "application/json")
            .addHeader("apikey", apiKey)
            .addHeader("p", platform.toString())
            .addHeader("sdk-ver", sdkVersions["core"].toString())
        if (!NudgeSessionData.isRefreshTokenEnable) return builder
        val token = NudgeTokenManager.getValidToken(api) ?: return null
        return builder.addHeader("Authorization", token)
    }

    private fun send(path: String, api: String, method: String, body: String?, callback: JsonStringCallback) = launchIO(api) {
        try {
            val builder = newRequest(path, api)
            if (builder == null) {
                callback.onFailure("Token unavailable")
                return@launchIO
            }
            val request = builder.method(method, body?.toRequestBody("application/json".toMediaTypeOrNull())).tag(api).build()
            ApiRequests.sendRequest(request, api, callback)
        } catch (e: Exception) {
            DebugLogger.errorLog(api, "Request failed: ${e.message}", e)
            callback.onFailure("Request failed: ${e.message}")
        }
    }

    // A request that cannot be built (e.g. no baseUrl yet) is logged instead of failing the app.
    private fun launchIO(tag: String, block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                block()
            } catch (e: Exception) {
                DebugLogger.errorLog(tag, "Request failed: ${e.message}", e)
            }
        }
    }

    companion object {
        private const val CONFIG = "config"
        private const val CONFIG_VERSION = "config_version"
        @Volatile
        private var shared: FontRepository? = null
        private val typefaces = HashMap<String, Typeface>()

        /**
         * Makes the shared repository, then sends the init track, whose reply fetches the config
         * when its version changed or none is held.
         */
        fun setup(apiKey: String) {
            val repository = FontRepository(apiKey)
            shared = repository
            repository.cfg()
            val payload = hashMapOf<String, Any>("name" to "INIT")
            repository.sessionId?.let { payload["session_id"] = it }
            repository.loadUserDetails()?.uid?.let { payload["uid"] = it }
            repository.deviceDetails?.let { details -> payload["props_text"] = details.filterValues { it != null }.mapValues { it.value.toString() } }
            repository.launchIO("Track (INIT)") { TrackInitRequest(payload, repository).send() }
        }

        fun getInstance(): FontRepository? = shared
        fun instance() = shared
        fun current() = shared

        fun saveUserDetails(details: UserDetails?) {
            shared?.saveUserDetails(details)
        }

        // Writes the user kept in memory (saved before any context existed) to storage, with its uid.
        fun flushPendingUserDetails(repository: FontRepository) = repository.saveUserDetails(repository.loadUserDetails())

        fun cachedFonts(): JSONObject? = shared?.cfg()?.fonts

        /**
         * Typeface for a font key "family_variant": the host's own typeface first, else the
         * config font downloaded into the font cache.
         */
        fun loadTypeface(name: String, ctx: Context): Typeface? {
            NudgeSessionData.typeface[name]?.let { return it }
            synchronized(typefaces) { typefaces[name] }?.let { return it }
            val repository = shared ?: return null
            val path = repository.cfg()?.fonts?.let { getString(name, it) } ?: return null
            val file = File(repository.fontCacheDir(ctx), path.replace("/", "_"))
            if (!file.exists()) return null
            return try {
                Typeface.createFromFile(file).also { synchronized(typefaces) { typefaces[name] = it } }
            } catch (e: Exception) {
                DebugLogger.errorLog("FontText", "Font $name failed: ${e.message}", e)
                null
            }
        }

        fun getTypeface(key: String, ctx: Context) = loadTypeface(key, ctx)
    }


    // Function to download font only if it doesn't exist
    class FontDownloader(
        private val cacheKey: String,
        private val repository: FontRepository,
        private val url: String
    ) {
        fun download() {
            try {
                // Slashes become underscores so the key names one file directly inside the cache
                // directory, not a subpath: "fonts/a.ttf" is stored as "fonts_a.ttf".
                val fileName = cacheKey.replace("/", "_")
                // A missing context throws here and is caught below, so no download is attempted.
                val context = NudgeSessionData.context!!
                val dir = repository.fontCacheDir(context = context)
                val file = File(dir, fileName)
                // Any file already at this name counts as cached and is never downloaded again.
                if (file.exists()){
                    DebugLogger.debugLog("FontText", "Font already exists: ${file.name}, skipping download")
                    return
                }
                DebugLogger.debugLog("FontText", "Downloading and saving font: $fileName from $url")
                // This call is synchronous, so the calling thread blocks until the response
                // headers arrive.
                val fontResponse = FirebasePerfOkHttpClient.execute(
                    OkHttpClient().newCall(
                        Request.Builder().url(url).build()
                    )
                )
                // use closes the response on every path, including the early return on a failed
                // status.
                fontResponse.use { response ->
                    if (!response.isSuccessful) {
                        DebugLogger.logWithSentinel("FontText", "Failed to download font: ${response.code}", SentinelCategory.ApiValidation, SentinelSubCategory.FONTS, 16)
                        return
                    }
                    val stream = response.body?.byteStream()
                    val partFile = File(dir, "$fileName.part")
                    val fileStream = FileOutputStream(partFile)
                    // Copies in 1 KB chunks. read returns -1 at end of stream, and only the bytes
                    // actually read are written, since the last chunk is often shorter.
                    val buffer = ByteArray(1024)
                    stream?.use { inputStream ->
                        fileStream.use { outputStream ->
                            while (true) {
                                val read = inputStream.read(buffer)
                                if (read == -1) break
                                outputStream.write(buffer, 0, read)
                            }
                        }
                        partFile.renameTo(file)
                        DebugLogger.debugLog("FontText", "Downloaded and saved font to cache: ${file.absolutePath}")
                    }
                    DebugLogger.debugLog("FontText", "Font saved to: ${file.absolutePath}")
                }
            } catch (e: Exception) {
                // Every exception is logged and swallowed, so download never throws to its caller.
                DebugLogger.errorLog("Save Fonts", e.message.toString(), e)
            }
        }
    }

    class TraceSender(
        private val api: String,
        private val repository: FontRepository,
        private val startTime: Long,
        private val endTime: Long,
        private val traceId: String,
        private val spanId: String
    ) {
        fun send() {
            try {
                val deviceDetails = repository.deviceDetails
                val body =
                    mutableMapOf<String, Any?>(
                        "api" to api,
                        "timezone" to deviceDetails?.get(DEVICE_DETAILS.TIMEZONE.value).toString(),
                        "startTime" to startTime,
                        "endTime" to endTime,
                        "platform" to repository.platform,
                        "traceId" to traceId,
                        "spanId" to spanId,
                        "session_id" to repository.sessionId,
                        "installed_sdks" to "${repository.sdkVersions}",
                    )
                val json = Gson().toJson(body)
                val requestBody =
                    json.toRequestBody("application/json".toMediaTypeOrNull())
                val request =
                    Request.Builder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("apikey", repository.apiKey)
                        .addHeader("p", repository.platform.toString())
                        .tag("traceApi")
                        .url("${NudgeSessionData.globalUrl}internal/fe/trace")
                        .post(requestBody)
                        .build()
                ApiRequests.sendRequest(request, "traceApi", TraceCallback())
            } catch (e: Exception) {
                // Log error but don't crash the app
                DebugLogger.errorLog("traceid", e.message.toString(), e)
            }
        }

        /**
         * The response body is ignored; failures are only debug-logged.
         */
        class TraceCallback : JsonStringCallback {
            override fun onSuccess(body: String) {
            }

            override fun onFailure(error: String) {
                DebugLogger.debugLog("traceId", error)
            }
        }
    }

    class SubmitCallback(
        private val notifyCaller: Boolean,
        private val handler: JsonStringHandler,
        val repository: FontRepository
    ) : JsonStringCallback {
        /**
         * notifyCaller only controls the caller's success notice. The response is always handled
         * and stored, after the caller has been notified. A body that is not a JSON object throws
         * here.
         */
        override fun onSuccess(body: String) {
            if (notifyCaller) {
                handler.onSuccess(body)
            }
            repository.handleSubmit(JSONObject(body))
            repository.storeSubmit(JSONObject(body))
        }

        /**
         * Failures reach the handler whatever notifyCaller is.
         */
        override fun onFailure(error: String) {
            DebugLogger.logWithSentinel("API CALL", "Error: Submit $error",SentinelCategory.ApiValidation, SentinelSubCategory.SUBMIT, 16)
            handler.onFailure(error)
        }
    }
}
