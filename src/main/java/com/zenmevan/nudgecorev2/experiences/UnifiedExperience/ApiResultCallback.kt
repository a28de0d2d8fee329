/*
 * Stores one API response string in a shared map under the current key and counts down a latch,
 * letting whoever awaits the latch resume once the expected callbacks arrive.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.debugLog
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ApiResultCallback(
    private val results: Ref.ObjectRef<HashMap<String, String>>,
    private val key: Ref.ObjectRef<String>,
    private val latch: CountDownLatch
) : JsonStringCallback {

    override fun onFailure(error: String) {
        debugLog("custom APIs3", "failed ${error}")
        // The latch is counted down on failure too, but no map entry is written for the key.
        latch.countDown()
    }

    override fun onSuccess(jsonString: String) {

        results.element[key.element.toString()] = jsonString
        latch.countDown()
    }
}
