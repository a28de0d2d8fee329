package com.zenmevan.nudgecorev2.experiences.spithewheel

import android.content.Context
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built-in plugin CampaignRouter registers for spin-the-wheel campaigns. Type 3 is taken by no
 * other plugin and is not remapped by the router. No wheel UI exists in the SDK, so a campaign
 * routed here is only logged.
 */
class SpinTheWheelExperience : ExperiencePlugin() {
    override val type: Int = 3
    override val id: String? = null
    override val token: String? = null

    override fun getCallback(callback: CampaignRouter.Callback2) {
    }

    override fun copyWith(id: String?, token: String?): ExperiencePlugin? = null

    override fun trigger(
        context: Context?,
        source: String?,
        id: String?,
        type: Int?,
        eventType: String,
        trackData: JSONObject,
        intentActions: JSONArray?,
        userProperties: JSONObject?,
        primaryKeys: HashMap<String, Any>?,
        userDetails: UserDetails,
        callback: String?,
        args: HashMap<String, Any>?
    ) {
        DebugLogger.debugLog("", "Received Campaign at Spin The Wheel $trackData")
    }
}
