package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        SdkTestSupport.start(File("src/test/resources/campaigns/core.json"))
        val nudge = Nudge.getInstance()
        nudge.track("open_offer", hashMapOf("Plan" to "gold", "qty" to 2, "vip" to true))
        nudge.userIdentifier("ext-1", name = "Ann", properties = hashMapOf("age" to 30))
        waitUntil { server.events.isNotEmpty() }
        SdkTestSupport.settle(4000)
        println("ACTIONS " + SdkTestSupport.recorder.actions())
        server.calls.forEach { println("CALL ${it.method} ${it.path} ${it.query} ${it.headers["x-key"]} ${it.body.take(300)}") }
        println("SRV ACTIONS ${server.actions}")
    }
}
