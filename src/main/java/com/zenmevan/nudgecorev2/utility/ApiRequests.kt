/*
 * Builds OkHttp requests from a JSON API config and sends them in the background, with a locally
 * stored block that can pause all sending. buildRequest reads the url, method, headers and request
 * fields from the config and resolves each through TemplateResolver with the task id. It then
 * applies caller overrides and encodes the fields either as a GET query string or as a JSON body.
 * For configs of type 2 it also adds platform, key and version headers, and when refresh tokens
 * are enabled an authorization header. sendRequest checks and clears the stored block expiry, runs
 * the call on the shared client and reports the body or an error text through the callback. A 403
 * whose body says blocked stores a new expiry, and response trace headers feed span recording.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.core.NudgeAuthManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.FontRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object ApiRequests {
    /**
     * One client is shared by every request, so its limits apply to all of them: at most 2 idle
     * connections kept for 5 minutes, reads may wait 90 seconds, and connect and write wait 30.
     * HTTP/2 is offered with HTTP/1.1 as the fallback.
     */
    val  client = OkHttpClient.Builder()
      .readTimeout(90, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .connectTimeout(30, TimeUnit.SECONDS)
      .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
      .connectionPool(ConnectionPool(2, 5, TimeUnit.MINUTES))
      .build()

    /**
     * Throws JSONException or a cast error when url, method, headers or request is missing or of
     * the wrong type. taskID is handed to every TemplateResolver call, and map can only replace
     * keys that the config already defines.
     */
    @Throws(JSONException::class)
    fun buildRequest(taskID:String,apiConfig: JSONObject, map: Map<String, Any?>? = null): Request {

        // The url entry is read with getValue and resolved; the resolved text is the base URL that
        // a GET query string is appended to later.
        var (url ,apiUrlMeta)= TemplateResolver.resolve(taskID,getValue("url", apiConfig).toString())
        // Method codes in the config are 1-based: code 1 selects the first ApiMethod constant, 2
        // the second, and so on. A code with no matching constant makes first() throw
        // NoSuchElementException.
        val method = ApiMethod.values().first { it.ordinal+1 == apiConfig.get("method") as Int }

        // Headers and request are rebuilt from their string form, so the puts below change these
        // copies and never apiConfig itself.
        val headerJson = JSONObject((apiConfig.get("headers") as JSONObject).toString())
        val requestJson = JSONObject((apiConfig.get("request") as JSONObject).toString())


        DebugLogger.debugLog("apiHeaders21", headerJson.toString())

        // Every request field, whatever its type, is replaced by the first value TemplateResolver
        // returns for its string form.
        requestJson.keys().forEach { key ->
            DebugLogger.debugLog("key and value",key+" "+getValue(key, requestJson))
            val (processedKey,api)= TemplateResolver.resolve(taskID,getValue(key, requestJson).toString())
            DebugLogger.debugLog("api",api)
            requestJson.put(key, processedKey) }

        // Keys are copied to a list first because the loop writes values back into headerJson.
        // Only string header values are resolved; other types are left as they are.
        headerJson.keys().asSequence().toList().forEach { key ->
            when (getValueType(key, headerJson)) {
                JsonValueType.String -> {
                    // The second resolved value names the target type. For any name other than the
                    // four below, the header keeps its unresolved original text.
                    var (processedValue,apiHeaderType)= TemplateResolver.resolve(taskID,headerJson.get(key).toString())
                    DebugLogger.debugLog("apiHeaders",apiHeaderType)
                    DebugLogger.debugLog("apiHeaders",processedValue)
                    when(apiHeaderType){
                        "Int"->{
                            DebugLogger.debugLog("api","6")
                            headerJson.put(key, processedValue.toInt())
                        }
                        "Double"->{
                            DebugLogger.debugLog("api","7")
                            // The header is turned back into text later, so this normalises it:
                            // "1.50" is sent as "1.5".
                            headerJson.put(key, processedValue.toDouble())
                        }
                        "Boolean"->{
                            DebugLogger.debugLog("api","5")
                            // toBoolean yields true only for "true" in any letter case, so "yes"
                            // or "1" is sent as "false".
                            headerJson.put(key, processedValue.toBoolean())
                        }
                        "String"->{


                            // Matches {{Q}} or {{Q.name}}. For "Bearer {{Q.token}}" the id is
                            // "token" and the whole header becomes getKey("token"), not just the
                            // placeholder; {{Q}} passes a null id. Only the first match is used.
                            val pattern = Regex("""\{\{Q(\.\w+)?\}\}""")
                            val matchResult = pattern.find(processedValue)
                            if (matchResult != null) {
                                val fullMatch = matchResult.value
                                val questionId = matchResult.groupValues[1].takeIf { it.isNotEmpty() }?.removePrefix(".")

                                headerJson.put(key,NudgeAuthManager.shared.getKey(questionId))
                            }
                            else{
                                DebugLogger.debugLog("apiHeaders","matchResult null")

                                headerJson.put(key,processedValue)
                            }

                        }
                    }
                }

                else->{

                }
            }
        }

        // A caller key present in both request and headers is set in both, and keys in neither are
        // ignored. In org.json, putting a null value removes the field instead of storing null.
        map?.keys?.forEach { key ->
            if(requestJson.has(key)){
                requestJson.put(key, map.get(key))
            }
            if(headerJson.has(key)){
                headerJson.put(key, map.get(key))
            } }

        var requestBody: RequestBody? = null

        if (method == ApiMethod.GET) {
            // For GET requests, append query parameters to URL
            val queryParams = StringBuilder()
            // Fields whose value equals "" are left out. Values are form-encoded but keys are not:
            // {a:"x y", b:""} gives "?a=x+y".
            val keysIterator = requestJson.keys()
            queryParams.append("?")
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                if(requestJson.get(key)!=""){
                    queryParams.append("$key=${URLEncoder.encode(requestJson.get(key).toString(), "UTF-8")}&")
                } }
            // Remove the trailing '&' character
            if (queryParams.isNotEmpty()) {
                // The builder always holds at least the "?", so this check always passes. With no
                // fields left, the "?" itself is deleted and the URL stays bare.
                queryParams.deleteCharAt(queryParams.length-1)
            }

            // Set the updated URL
            url = "$url$queryParams"
            DebugLogger.debugLog("api","8")
            requestBody = null

        }
        else{
            DebugLogger.debugLog("api","9")
            val mediaType = "application/json".toMediaTypeOrNull()
            // Every non-GET method, DELETE included, sends the whole request JSON as its body.
            requestBody = requestJson.toString().toRequestBody(mediaType)
        }
        // Create the builder with the common URL

        DebugLogger.debugLog("api","10")
        // Every request built here carries the tag "customApi".
        val requestBuilder = Request.Builder()
            .url(url)
            .tag("customApi")
        // Add headers to the request

        DebugLogger.debugLog("api","11")
        // Each value is added as text with addHeader, which appends rather than replaces, so
        // headers added later under the same name are sent as well.
        headerJson.keys().forEach {
            DebugLogger.debugLog("apiHeaders","key and value $it ${headerJson.get(
                it
            )}")
            requestBuilder.addHeader(it, headerJson.get(it).toString()) }

        DebugLogger.debugLog("api","12")
        // Set the HTTP method and request body
        when (method) {
            // requestBody is set in the non-GET branch above, so the !! checks below hold for PUT,
            // POST and DELETE.
            ApiMethod.GET -> requestBuilder.get()
            ApiMethod.PUT -> requestBuilder.put(requestBody!!)
            ApiMethod.POST -> requestBuilder.post(requestBody!!)
            ApiMethod.DELETE -> requestBuilder.delete(requestBody!!)
        }


        DebugLogger.debugLog("api","13")

        var platformText= NudgeSessionData.platformEnum
        // FLUTTER is sent as FLUTTER_ANDROID and REACT_NATIVE as REACT_NATIVE_ANDROID; any other value is sent unchanged.
        if(NudgeSessionData.platformEnum==PLATFORM.FLUTTER.ordinal){
            platformText=PLATFORM.FLUTTER_ANDROID.ordinal
        }
        else if(NudgeSessionData.platformEnum==PLATFORM.REACT_NATIVE.ordinal){
            platformText=PLATFORM.REACT_NATIVE_ANDROID.ordinal
        }
        // The extra headers are added only when the config's type is 2.
        val cacheType=getInt("type", apiConfig)

            if(cacheType == 2){
                try {
                    val repository = FontRepository.getInstance()
                    // When no repository instance exists, the request is built without these
                    // headers and without any sign of it.
                    if( repository !=null){
                        requestBuilder
                            .addHeader("Content-Type", "application/json")
                            .addHeader("p",platformText.toString() )
                            .addHeader("apikey", repository.apiKey)
                            .addHeader("sdk-ver", FontRepository.getInstance()!!.versions.get("core").toString())

                        if(NudgeSessionData.isRefreshTokenEnable)
                        // runBlocking holds the thread that called buildRequest until the
                        // authorization header has been added.
                        runBlocking {
                            addAuthorizationHeader(requestBuilder)
                        }
                    }
                } catch (e: Exception) {
                    // Headers added before the exception stay on the builder, and the request is
                    // still built and returned.
                    DebugLogger.errorLog("", "Exception in adding headers ${e.message}", e)
                }
            }

        // Build the final request
        return requestBuilder.build()
    }

    /**
     * Shorthand for an empty task id and no overrides.
     */
    @Throws(JSONException::class)
    fun buildRequest(apiConfig: JSONObject): Request {
        return buildRequest("", apiConfig, null)
    }


    /**
     * Sends an HTTP request asynchronously and invokes the provided callback with the result.
     *
     * @param request The [Request] object to send.
     * @param apiName Name of the API for logging/debugging purposes.
     * @param callback Callback interface that receives success or failure updates.
     */
    fun sendRequest(request: Request, apiName: String, callback: JsonStringCallback) {

       // Returns at once. The callback runs later on an IO-dispatcher thread. When context is null
       // or a block is on, nothing is sent and the callback gets a failure.
       CoroutineScope(Dispatchers.IO).launch{
           // This outer catch only logs. If anything here throws, for example the !! on a null
           // stored expiry, the callback is never called.
           try {
               // Guard against null context
               val context = NudgeSessionData.context
               if (context != null) {

                   var errorResponse=""

                   // Once the current time passes the stored expiry, the block flag is cleared and
                   // the expiry is reset to 0. Any later time then also passes the check, so an
                   // expired block stays cleared.
                   val currentTime = System.currentTimeMillis()
                   // Get the stored block expiry time
                   val blockedUntil = LocalBlockStore(context).getBlockedUntil()!!

                   // Check if the duration has passed
                   if (currentTime > blockedUntil) {
                       // Duration has passed, update the flag
                       DebugLogger.debugLog("Block Status","Unblocked")
                       LocalBlockStore(context).setBlocked(false)
                       LocalBlockStore(context).setBlockedUntil(0L)
                   }

                   // While blocked, the request is dropped and the callback gets a failure.
                   if (LocalBlockStore(context).isBlocked() != true) {
                       DebugLogger.debugLog("Block Status", "Unblocked calling api")
                       // The call runs in a further coroutine, so the checks above finish first.
                       // execute() blocks, which is why it runs on the IO dispatcher.
                       CoroutineScope(Dispatchers.IO).launch {
                           try {
                               // traceId is created before the call and passed later as the span's
                               // own trace id.
                               val traceId = IdGenerator.generateId()
                               val response = client.newCall(request).execute()
                               DebugLogger.debugLog("request type", response.protocol.name)
                               // Any 2xx status counts as success. Reading the body and calling
                               // back happen in a separate coroutine, so the span recording below
                               // may run before the callback.
                               if (response.isSuccessful) {
                                   // Run body reading and callback in background
                                   CoroutineScope(Dispatchers.IO).launch {
                                       try {
                                           // Read the response body here (happens on background)
                                           val bodyString = try {
                                               response.body?.string()
                                           } catch (e: SocketTimeoutException) {
                                               DebugLogger.errorLog(
                                                   "Timeout",
                                                   "Timeout while reading body",
                                                   e
                                               )
                                               null
                                           } catch (e: IOException) {
                                               DebugLogger.errorLog(
                                                   "IOError",
                                                   "IO error while reading body",
                                                   e
                                               )
                                               null
                                           } catch (e: Exception) {
                                               DebugLogger.errorLog(
                                                   "UnexpectedError",
                                                   "Unexpected error while reading body",
                                                   e
                                               )
                                               null
                                           }

                                           // A body that is missing or fails to read reaches the
                                           // callback as the same "Response body is null" failure.
                                           if (bodyString == null) {
                                               DebugLogger.logWithSentinel(
                                                   "ResponseError",
                                                   "Response body is null",
                                                   SentinelCategory.ApiValidation,
                                                   SentinelSubCategory.UNHANDLED
                                               )
                                               callback.onFailure("Response body is null")
                                           }
                                           else {
                                               callback.onSuccess(
                                                   bodyString
                                               )
                                           }

                                       } catch (e: Exception) {
                                           // An exception thrown by the callback's own onSuccess
                                           // or onFailure ends up here and is only logged.
                                           DebugLogger.errorLog(
                                               "",
                                               "Exception in $apiName : ${e.message}",
                                               e
                                           )
                                       }

                                   }

                               }
                               else {
                                   try {
                                       // A body can be read only once, so the text is kept in
                                       // errorBodyStr and parsed again for the 403 check below.
                                       val errorBodyStr = response.body?.string()
                                       if(response.body!=null) {

                                           try {
                                           // An empty body is parsed as "{}". errorResponse takes
                                           // the body's message field and feeds the failure text.
                                           val errorJson =
                                               JSONObject(
                                                   if (errorBodyStr.isNullOrEmpty()) "{}" else errorBodyStr
                                               )
                                           errorResponse =
                                               getValue("message", errorJson).toString()
                                           } catch (e: Exception) {
                                               DebugLogger.errorLog(
                                                   "",
                                                   "Error parsing error response: ${e.message}",
                                                   e
                                               )
                                           }
                                       }
                                       DebugLogger.logWithSentinel(
                                           "",
                                           "Unexpected Code $errorResponse",
                                           SentinelCategory.UnhandledError,
                                           SentinelSubCategory.UNHANDLED
                                       )


                                       // Only a 403 can start a block, and only when the body has
                                       // blocked true together with a blockHrs value.
                                       if(response.code == 403) {

                                           try {
                                               val errorJson = errorBodyStr?.let { JSONObject(it) }
                                               val blocked = errorJson?.let { getBoolean("blocked", it) }
                                               val blockHrs = errorJson?.let { getInt("blockHrs", it) }

                                               if (blocked == true && blockHrs != null) {
                                                   val context = NudgeSessionData.context
                                                   if (context != null) {

                                                       LocalBlockStore(context).setBlocked(true)

                                                       // Example: blockHrs 2 gives 7,200,000 ms, so the
                                                       // stored expiry is now plus two hours, and requests
                                                       // are dropped until then.
                                                       val blockDuration = TimeUnit.HOURS.toMillis(
                                                           blockHrs.toLong()
                                                       )
                                                       val expiryTimestamp =
                                                           System.currentTimeMillis() + blockDuration

                                                       DebugLogger.debugLog("Block Status","Blocking for 5 mins")

                                                       LocalBlockStore(context).setBlockedUntil(
                                                           expiryTimestamp
                                                       )
                                                   }


                                               }


                                           } catch (e: Exception) {
                                               DebugLogger.errorLog(
                                                   "",
                                                   "Error parsing error response: ${e.message}",
                                                   e
                                               )
                                           }
                                       }

                                       // Every non-success status reaches the callback as
                                       // "Something Went Wrong" followed by the parsed message,
                                       // which may be empty.
                                       CoroutineScope(Dispatchers.IO).launch {
                                           callback.onFailure(
                                               "Something Went Wrong ${errorResponse}"
                                           )
                                       }

                                   } catch (e: Exception) {
                                       // If the error handling itself throws, the exception is
                                       // only logged and the callback is not called for this
                                       // response.
                                       DebugLogger.errorLog(
                                           "",
                                           "Exception in $apiName : ${e.message}",
                                           e
                                       )
                                   }


                               }

                               // Runs after both successful and failed responses. A span is
                               // recorded only when the response has both trace-id and span-id
                               // headers and apiName is not "traceApi".
                               val targetSpanId = IdGenerator.generateId()
                               if (apiName != "traceApi") {
                                   val targetSpanTraceId = response.headers["trace-id"]
                                   val targetSpanTraceParentId = response.headers["span-id"]

                                   if (targetSpanTraceParentId != null && targetSpanTraceId != null) {
                                       FontRepository.getInstance()?.recordSpan(
                                           traceId,
                                           targetSpanId,
                                           apiName,
                                           targetSpanTraceId,
                                           targetSpanTraceParentId
                                       )
                                   }
                               }
                           }
                           catch (ex: SocketTimeoutException){
                               // Covers a timeout on connect, write or while waiting for the
                               // response headers. A timeout while reading a successful body is
                               // handled in the inner catch above.
                               CoroutineScope(Dispatchers.IO).launch {
                                   DebugLogger.errorLog(apiName, "Request timed out: $apiName", ex)
                                   callback.onFailure("Request timed out. Please try again later.")
                               } }
                           catch (e: Exception) {
                               CoroutineScope(Dispatchers.IO).launch{
                                   // errorResponse is non-empty here only if the exception came
                                   // after the error body had already been parsed.
                                   DebugLogger.errorLog(apiName, "Something Went Wrong ${errorResponse}", e)
                                   callback.onFailure("Something Went Wrong ${errorResponse}")
                               }

                           }

                       }
                   } else callback.onFailure("Blocked: requests are paused")
               } else callback.onFailure("No context: request not sent")
           }
           catch (e: Exception) {
               // Catch any kind of error and log it
               DebugLogger.logWithSentinel(
                   tag = "Nudge Error",
                   message = "${e.message}")
           }

       }

    }
}
