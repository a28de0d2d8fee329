/*
 * Starts a reward display by first fetching the custom APIs that the template lists. show() checks
 * the session context, then on an IO coroutine tries one request per key in the template's api
 * array. Each successful JSON body is stored in a shared map under its key. A CountDownLatch sized
 * to the key count is counted down once per key, whether the request succeeds, fails or cannot be
 * built, and a separate thread waits on it before display starts.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.CountDownLatch

object RewardLauncher {

    fun show(rewardtemplate: JSONObject, rewardData: JSONObject) {

        // The cast result serves only as a guard: if the context is missing or is not a
        // FragmentActivity, show() stops before any request.
        NudgeSessionData.context as? FragmentActivity
            ?: run {
                Log.e("RewardDeliveryUi", "Context is not a FragmentActivity")
                return
            }
        DebugLogger.debugLog("RewardDeliveryUi", "Showing Issues1")
        val apis= getJsonArray("api",rewardtemplate)
        val results = HashMap<String, String>()
        CoroutineScope(Dispatchers.IO).launch {
            // With no api array the count is 0, so the wait returns at once and the reward is
            // shown with an empty map.
            val latch = CountDownLatch(apis?.length() ?: 0)
            apis?.let {
                for (i in 0 until it.length()) {

                    val key = it.get(i)
                    // Each key names an entry in the custom API configs. A missing repository,
                    // config set or entry leaves the request null.
                    val headerStr= FontRepository.getInstance()?.getCustomApiConfigs()?.let {
                        getJsonObject(key.toString(),
                            it)
                    }
                    DebugLogger.debugLog("custom APIs4",FontRepository.getInstance()?.getCustomApiConfigs().toString())

                     val request = headerStr?.let { ApiRequests.buildRequest(it) }
                    if (request != null) {
                        DebugLogger.debugLog("custom APIs2", apis.toString())
                        ApiRequests.sendRequest(
                            request,
                            key.toString(),
                            object : JsonStringCallback {
                                override fun onSuccess(json: String) {
                                    results[key.toString()] = json
                                    latch.countDown()
                                }

                                override fun onFailure(error: String) {
                                    DebugLogger.debugLog("custom APIs3", "failed $error")
                                    latch.countDown()
                                }
                            })
                    } else {

                        // Example: with keys a, b and c and no config for b, the latch goes from 3
                        // to 2 here, and the callbacks for a and c bring it to 0.
                        latch.countDown()
                    }
                }}

            // The wait runs on its own thread so that the IO coroutine is not blocked. Returning
            // from the latch's await also makes the callbacks' map writes visible to that thread.
            Thread {
                RewardFetchCoroutine.awaitAndDisplay(latch, rewardtemplate, rewardData, results)
            }.start()

        }



    }



}
