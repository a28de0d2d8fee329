/*
 * Blocks the calling thread until the latch reaches zero, then starts DisplayDispatchCoroutine on
 * the Main dispatcher.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.CountDownLatch

object RewardFetchCoroutine {

    fun awaitAndDisplay(
        latch: CountDownLatch,
        rewardtemplate: JSONObject,
        rewardData: JSONObject,
        results: HashMap<String, String>
    ) {
        try {
            latch.await()
        } catch (e: InterruptedException) {
            // An interrupt is logged and display still goes ahead, using whatever results have
            // arrived so far.
            DebugLogger.errorLog("LatchError", "Interrupted while waiting for APIs", e)        }

        CoroutineScope(Dispatchers.Main).launch {
            DisplayDispatchCoroutine(rewardtemplate, rewardData, results).run()
        }
    }
}
