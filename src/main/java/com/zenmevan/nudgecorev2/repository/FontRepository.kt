package com.zenmevan.nudgecorev2.repository

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FontRepository {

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
                val fileExt = cacheKey.replace("/", "_")
                // A missing context throws here and is caught below, so no download is attempted.
                val context = NudgeSessionData.context!!
                val dir = repository.fontCacheDir(context = context)
                val file = File(dir, "$fileExt")
                // Any file already at this name counts as cached and is never downloaded again.
                if (file.exists()){
                    DebugLogger.debugLog("FontText", "Font already exists: ${file.name}, skipping download")
                    return
                }
                DebugLogger.debugLog("FontText", "Downloading and saving font: $fileExt from $url")
                // This call is synchronous, so the calling thread blocks until the response
                // headers arrive.
                val okHttpClient = FirebasePerfOkHttpClient.execute(
                    OkHttpClient().newCall(
                        Request.Builder().url(url).build()
                    )
                )
                // use closes the response on every path, including the early return on a failed
                // status.
                okHttpClient.use { response ->
                    if (!response.isSuccessful) {
                        DebugLogger.logWithSentinel("FontText", "Failed to download font: ${response.code}", SentinelCategory.ApiValidation, SentinelSubCategory.FONTS, 16)
                        return
                    }
                    val stream = response.body?.byteStream()
                    val fileStream = FileOutputStream(file)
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
                val deviceDetails = repository.deviceDetails()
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
                        "installed_sdks" to "${repository.installedSdks}",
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
