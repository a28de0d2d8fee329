/*
 * Sends a track event and turns the reply into config refreshes, task deliveries and reward
 * displays. TrackEventRequest.send enriches the props map with device and session data, builds an
 * OkHttp POST to baseUrl + "track" and passes it to ApiRequests with a TrackEventCallback. On
 * success the callback broadcasts the reply globally, then on an IO coroutine updates config,
 * replays tasks to the JsonResponseListener and launches rewards.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.experiences.RewardDelivery.RewardLauncher
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.errorLog
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.infoLog
import com.zenmevan.nudgecorev2.utility.logWithSentinel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * props is changed in place by send, so the caller's map gains props_text and session_id. The
 * callback later reads the event name from this same map.
 */
class TrackEventRequest(private val props: MutableMap<String, Any?>, private val sessionStore: FontRepository,private val resultListener: JsonResponseListener) {

    suspend fun send(){
        // Reuses an existing props_text map or starts an empty one; a non-map value fails the safe
        // cast and is replaced.
        val props_text = props["props_text"] as? MutableMap<String, Any> ?: mutableMapOf()
        sessionStore.deviceDetails?.let {
            // The device id goes under "$device_id", while the app version keeps its enum key.
            // Either is skipped when deviceDetails or the entry is null.
            it[DEVICE_DETAILS.DEVICE_ID.value]?.let { deviceId -> props_text["\$device_id"] = deviceId.toString() }
        }
        sessionStore.deviceDetails?.let {
            it[DEVICE_DETAILS.APP_VERSION.value]?.let { appVersion -> props_text[DEVICE_DETAILS.APP_VERSION.value] = appVersion.toString() }
        }
        props["props_text"] = props_text
        props["session_id"] = "${sessionStore.sessionId}"
        debugLog("track body", props.toString())
        infoLog("API CALL", "Track with SessionId ${sessionStore.sessionId} and UserID " + sessionStore.loadUserDetails()?.uid+" and event "+props["name"])
        val jsonBody = Gson().toJson(props)


        val body = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

        // Without refresh tokens only the apikey, platform and sdk-ver headers are sent. The
        // second url call overrides the first, so the target is baseUrl + "track".
        val request = if (!NudgeSessionData.isRefreshTokenEnable) {
            Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", sessionStore.apiKey)
                .url("https://default.base.url")
                .addHeader("p", "${sessionStore.platform}")
                .apply {
                    addHeader("sdk-ver", "${sessionStore.sdkVersions["core"]}"
                    )
                }
                .url(NudgeSessionData.baseUrl + "track")
                .tag("Track")
                .post(body)
                .build()
        } else {
            // With refresh tokens enabled a token is fetched for "track". A null token makes the
            // whole request null.
            val accessToken = NudgeTokenManager.getValidToken("track")
            debugLog("token track", "$accessToken")
            accessToken?.let {
                // newBuilder copies the built request so the Authorization header, final URL, tag
                // and body can be added. The result carries the same headers as the other branch.
                Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("apikey", sessionStore.apiKey)
                    .url("https://default.base.url")
                    .addHeader("p", "${sessionStore.platform}")
                    .apply {
                        addHeader("sdk-ver", "${sessionStore.sdkVersions["core"]}"
                        )
                    }
                    .build()
                    .newBuilder()
                    .url(NudgeSessionData.baseUrl + "track")
                    .tag("Track")
                    .addHeader("Authorization", it)
                    .post(body)
                    .build()
            }
        }

        // A null request returns silently; the listener gets neither onSuccess nor
        // onSomethingWentWrong.
        request?.let {
            ApiRequests.sendRequest(
                it,
                "Track",
                TrackEventCallback(props,sessionStore,resultListener)
            )
        }


    }



     class TrackEventCallback(private val props: MutableMap<String, Any?>, private val sessionStore: FontRepository,
                              private val resultListener: JsonResponseListener) : JsonStringCallback {
        /**
         * Failures are reported both to the listener and to Sentinel under ApiValidation/TRACK.
         */
        override fun onFailure(error: String) {
            resultListener.onSomethingWentWrong("Track API Error: $error")
            logWithSentinel("","Track API Error: $error", SentinelCategory.ApiValidation,SentinelSubCategory.TRACK)

        }

        override fun onSuccess(response: String) {
            // A body that is not a JSON object makes this throw JSONException before the global
            // event is dispatched.
            val jsonResponse =JSONObject(response)
            val map = HashMap<String, Any>()
            map["event"] = "${props["name"]}"
            map["response"] = "$jsonResponse"
            NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback("NUDGE_TRACK_EVENT", map))
            debugLog("", response)
            // The c_ver value is compared to the local config version. For example, local 3 and
            // remote 4 calls updateConfig(3, 4) before any task lookup. A null c_ver skips that
            // update.
            val remoteConfigVersion = getInt("c_ver", jsonResponse)
            val currentVersion = sessionStore.getConfigVersion()
            val jsonArray = getJsonArray("tasks", jsonResponse)
            val rewardsArray = getJsonArray("rewards", jsonResponse)

            debugLog("", "Cache Version: Local:$currentVersion and remote $remoteConfigVersion")

              // Everything after the global dispatch runs on an IO coroutine, so onSuccess returns
              // before config, tasks or rewards are handled.
              CoroutineScope(Dispatchers.IO).launch {
                  if (remoteConfigVersion != currentVersion) {
                      remoteConfigVersion?.let { sessionStore.updateConfig(currentVersion, it) }
                  }
                  jsonArray?.let {
                      if (it.length() > 0) {
                          // Walks the tasks from last to first; the bound -1+1 is 0, so three
                          // tasks are visited as 2, 1, 0.
                          for (i in it.length()-1 downTo -1+1) {
                              debugLog("Looping", "Campaign $i")
                              // Each task entry must be a JSONObject with "responses" and "id", or
                              // the cast or getter throws.
                              val responseObject = it.get(i) as JSONObject
                              val responsesArray = responseObject.getJSONArray("responses")
                              val taskId = responseObject.getString("id")

                              // When the version changed, tasks are sent only for a known uid.
                              // Each lookup is launched in its own coroutine, so the delivery
                              // order across tasks is not fixed.
                              if (remoteConfigVersion != currentVersion){
                                  // Tasks are only delivered once a user is known
                                  if (sessionStore.loadUserDetails()?.uid != null) {
                                      if (jsonArray.length() > 0) {
                                          CoroutineScope(Dispatchers.IO).launch{
                                              sessionStore.getTaskById(taskId)?.let { taskObject ->
                                                  debugLog("Looping", "sent $i")
                                                  resultListener.onSuccess(taskObject, rewardsArray,responseObject)
                                              } ?: run {
                                                  resultListener.onSomethingWentWrong("No Tasks Are Found in Local")
                                              }
                                          }
                                      } else {
                                          resultListener.onSomethingWentWrong("No Tasks Are Active")
                                      }
                                  }

                              }else{
                                  // With an unchanged version the lookup runs inline, so
                                  // deliveries follow loop order. An exception from the listener's
                                  // onSuccess is logged rather than ending the loop, and no uid
                                  // check is made.
                                  if (jsonArray.length() > 0) {
                                      sessionStore.getTaskById(taskId)?.let { taskObject ->
                                          try {
                                              debugLog("Looping", "sent $i")
                                              resultListener.onSuccess(taskObject, rewardsArray,responseObject)
                                          }catch (e:Exception){
                                              errorLog("error","${e.message}",e)
                                          }

                                      } ?: run {
                                          resultListener.onSomethingWentWrong("No Tasks Are Found in Local")
                                      }
                                  }
                              }

                                  // Waits 200 ms after every task, the last one included, so three
                                  // tasks hold off reward handling by about 600 ms.
                                  delay(200L)



                          }
                      }

                  }

                  // A non-empty rewards array saves the full response, broadcasts
                  // NUDGE_REWARD_RECEIVED and shows each reward whose template exists. Non-object
                  // entries and missing templates are skipped.
                  rewardsArray?.let {
                      if (it.length() > 0) {
                          sessionStore.saveResponse(jsonResponse)
                          val map = HashMap<String, Any>()
                          map["event"] = "${props["name"]}"
                          map["rewards"] = it
                          NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback("NUDGE_REWARD_RECEIVED", map))
                          // Each reward names its display template (config rwd_temps) by "rwd_temp".
                          for (r in 0 until it.length()) it.optJSONObject(r)?.let { rw ->
                              sessionStore.cfg()?.rewardsTemplates?.optJSONObject(rw.optString("rwd_temp"))?.let { t -> RewardLauncher.show(t, rw) }
                          }
                      }
                  }
              }

        }


    }

}
