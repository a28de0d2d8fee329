/*
 * Seeds the repository with a wallet count and a kept custom API reply, then tracks reset_all. The
 * test waits until the wallet counts are empty. It then repeats the same request and expects the
 * server to be hit a second time, because the kept reply should be gone.
 */
package com.zenmevan.nudgecorev2.unified

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.unified.UnifiedKit.until
import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

/** A type-13 task resets the repository: the wallet counts and the kept custom API replies. */
@RunWith(RobolectricTestRunner::class)
class UnifiedResetTest {
    @Test
    fun typeThirteenTaskResetsTheRepository() {
        UnifiedKit.begin()
        val repo = FontRepository.getInstance()!!
        // Seeds a wallet count so the reset has something to clear.
        repo.setCachedCount(mapOf("coins" to 5))
        // Counts the server hits for the offer path; after the reset the second request must reach
        // the server, making 2.
        val served = { SdkTestSupport.server.calls.count { it.path == "get/offer_details" } }
        val replies = AtomicInteger()
        val cached = object : JsonStringCallback {
            override fun onSuccess(json: String) { replies.incrementAndGet() }
            override fun onFailure(error: String) {}
        }
        // The first request gets a reply, which the repository keeps under the key "k".
        repo.getRequest("get/offer_details", "GET", null, true, "k", cached)
        until { replies.get() == 1 }
        Nudge.getInstance().track("reset_all")
        // A longer timeout than the 20 s default, for the task to be handled and the reset to run.
        until(30_000) { repo.coinsQuantities.isEmpty() }
        repo.getRequest("get/offer_details", "GET", null, true, "k", cached)
        until { served() == 2 }
    }
}
