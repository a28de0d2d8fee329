/*
 * Defines the contract each experience implements, so CampaignRouter can pick it by its integer
 * type and start it with the campaign JSON, event name, intent actions and user data.
 */
package com.zenmevan.nudgecorev2.repository

import android.content.Context
import com.zenmevan.nudgecorev2.models.UserDetails
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class ExperiencePlugin {
    abstract fun getCallback(callback: CampaignRouter.Callback2)
    abstract val id: String?
    abstract val token: String?
    abstract val type: Int
    /**
     * Declared to throw JSONException, but CampaignRouter catches and logs anything it throws
     * instead of passing it on.
     */
    @Throws(JSONException::class)
    abstract fun trigger(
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
        callback:String?,
        args: HashMap<String, Any>? = null
    )

    /**
     * Returns a plugin carrying the given id and token, or null.
     */
    abstract fun copyWith(
        id: String?,
        token: String?
    ): ExperiencePlugin?

}
