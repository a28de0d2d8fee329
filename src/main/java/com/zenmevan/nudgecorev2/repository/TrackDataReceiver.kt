/*
 * Hands track data from the Nudge callback to the CampaignRouter on an IO-dispatched coroutine, so
 * the callback returns at once while routing runs in the background.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.errorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TrackDataReceiver(private val trackHandler: CampaignRouter): Nudge.Companion.CallbackInterface {
    override fun onTrackDataReceived(
        response: Any?,
        type: String,
        campaigns: JSONArray?,
        campaign: JSONObject?,
        props: HashMap<String, Any>?,
        userDetails: UserDetails?,
        eventName: String?,
        extras: HashMap<String, Any>?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The response must be a JSONObject. Only a JSONException is caught; it is logged
                // and its stack trace printed.
                trackHandler.routeCampaign(response as JSONObject, type,campaigns,campaign,props,userDetails,eventName,extras )
            } catch (e: JSONException) {
                errorLog("Error", " ${e.message}",e)

                e.printStackTrace()
            }
        }
    }
}
