/*
 * Routes a tracked campaign to the experience plugin that handles its type. Construction stores
 * the context, replaces the plugin list shared by every router through the companion object, and
 * hands Nudge a TrackDataReceiver bound to this router. Each routeCampaign call rebuilds a
 * type-to-plugin map from the shared list and then from four built-in experiences. It then folds
 * some campaign types onto another type and calls trigger on the matching plugin. Failures inside
 * the plugin call are logged and swallowed, while a missing or non-integer type field escapes as
 * JSONException.
 */
package com.zenmevan.nudgecorev2.repository

import android.content.Context
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ApiRequestHelper
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizTriggerHandler
import com.zenmevan.nudgecorev2.experiences.spithewheel.SpinTheWheelExperience
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesUi
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.DebugLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CampaignRouter(context: Context?, pluginList: List<ExperiencePlugin>) {
    /**
     * Marker with no members, used only as the parameter type of ExperiencePlugin.getCallback.
     */
    interface Callback2
    var context: Context?

    companion object {
        // Shared by all instances and overwritten by each new router; reading it before any router
        // is built throws UninitializedPropertyAccessException.
        lateinit var plugins: List<ExperiencePlugin>
    }

    init {
        this.context = context
        plugins = pluginList
            Nudge.setTrackCall(TrackDataReceiver(this))
    }

    @Throws(JSONException::class)
    fun routeCampaign(
        trackData: JSONObject,
        type: String,
        intentActions: JSONArray?,
        userProperties: JSONObject?,
        primaryKeys: HashMap<String, Any>?,
        userDetails: UserDetails?,
        callback: String?,
        args: HashMap<String, Any>?
    ) {
        DebugLogger.debugLog("","Received Campaign ${trackData}")
        // Keyed by plugin type, so when two plugins report the same type the one put later
        // replaces the earlier one.
        val pluginMap = mutableMapOf<Int, ExperiencePlugin>()
        val list = listOf(
            QuizTriggerHandler(),
            StoriesUi(),
            SpinTheWheelExperience()
            ,ApiRequestHelper()
        )

        for (plugin in plugins) {
            try {

                pluginMap[plugin.type] = plugin

            }
            catch (e: Exception) {
                val msg = ExceptionFormatter.formatException(e, StringBuilder().append(' '))
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK

                DebugLogger.errorLog("Error", msg, e)
                e.printStackTrace();
            }
         }

        // Runs after the shared list, so a built-in experience wins over a supplied plugin of the
        // same type.
        for (plugin in list) {
            try {

                pluginMap[plugin.type] = plugin

            }
            catch (e: Exception) {
                val msg = ExceptionFormatter.formatException(e, StringBuilder().append(' '))
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK

                DebugLogger.errorLog("Error", msg, e)
                e.printStackTrace();
            }
        }
        // Not inside a try, so a missing or non-numeric type throws JSONException out to the
        // caller.
        val campaignType = trackData.getInt("type")
        var pluginType = campaignType

        // Applied before the grouping below, so a campaign of type 12 goes to the plugin
        // registered as 9, while type 13 ends up at 1.
        if (pluginType == 12) {
            pluginType = 9
        }
        // These campaign types are all handled by the plugin registered for type 1
        when (pluginType) {
            2,6,8,10,13,15 -> {
                pluginType = 1
            }
        }
        DebugLogger.debugLog("Navigating","to Root1")
            DebugLogger.debugLog("Navigating type", campaignType.toString())
            try {
                try {
                    DebugLogger.debugLog("Navigating for", pluginType.toString())
                }
                catch (e: Exception) {
                    val msg = " " + e.message
                    val category = SentinelCategory.ApiValidation
                    val subCategory = SentinelSubCategory.TRACK

                    DebugLogger.errorLog("Error", msg, e)
                    e.printStackTrace();
                }
                // When no plugin matches the resolved type, the call ends silently with nothing
                // logged.
                val plugin = pluginMap[pluginType] ?: return
                try {
                    // The plugin always gets type 0 and a null source whatever the campaign type.
                    // A non-String id or a null userDetails throws here and is only logged by the
                    // catch below.
                    plugin.trigger(
                        context = context,
                        id = trackData["id"] as String,
                        source = null,
                        type = 0,
                        eventType = type,
                        trackData = trackData,
                        intentActions = intentActions,
                        userProperties = userProperties,
                        primaryKeys = primaryKeys,
                        userDetails = userDetails!!,
                        callback = callback,
                        args = args
                    )
                }
                catch (e: Exception) {
                    val msg = " " + e.message
                    val category = SentinelCategory.ApiValidation
                    val subCategory = SentinelSubCategory.TRACK

                    DebugLogger.errorLog("Error", msg, e)
                    e.printStackTrace();
                }

            }
            catch (e: Exception) {
                val msg = ExceptionFormatter.formatException(e, StringBuilder().append(' '))
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK

                DebugLogger.errorLog("Error", msg, e)
                e.printStackTrace();
            }


    }

}
