/*
 * Records one API response in the shared map under its api id and counts down the shared latch, so
 * LoadRewardTask's waiting thread can go on.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.debugLog
import java.util.HashMap
import java.util.concurrent.CountDownLatch

data class SelfUiApiCallback(
    private val apisData: HashMap<String, String>,
    private val apiId: String,
    private val latch: CountDownLatch
) : JsonStringCallback {

    override fun onSuccess(response: String) {
        if (response != null) {
            apisData[apiId.toString()] = response
        }
        latch.countDown()
    }

    override fun onFailure(error: String) {
        debugLog("custom APIs3", "failed ${error}")
        // Failures also count down, so a failed request cannot keep the latch waiting forever.
        latch.countDown()
    }
}
