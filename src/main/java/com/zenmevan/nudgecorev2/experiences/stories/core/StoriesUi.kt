/*
 * Shows a campaign's stories inside the host app's trays and opens the full-screen story view when
 * one is tapped. trigger merges the task's variants, keys them by id and passes them to
 * addStoriesToSession. That method records each app component id against the task in
 * NudgeSessionData.nudgeStories and fills every view group in the current activity tagged with
 * that id. A tap in a tray sends a local broadcast carrying the task JSON and the tapped position.
 * onEvent, on an internal STORY callback with those same two keys, launches StoryActivity.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeStoriesCallback
import com.zenmevan.nudgecorev2.experiences.stories.models.StoryComapanion
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import com.zenmevan.nudgecorev2.utility.VariantMerger
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class StoriesUi:ExperiencePlugin(), NudgeGlobalCallback{
        override val type: Int
            get() = 7
        override val id: String? = null
        override val token: String? = null

        init {
            // Register this handler as a listener for global callbacks
            NudgeGlobalCallbackManager.registerListener(this)
        }


        /**
         * Returns null instead of a copy, and id and token stay null for this plugin.
         */
        override fun copyWith(id: String?, token: String?): ExperiencePlugin? {
            return null
        }
    /**
     * Expects rootMap to hold the merged variants keyed by id, and completeTask to be the task's
     * JSON text. Only the entry the HashMap iterates first is read, so with several variants,
     * insertion order does not decide which one supplies app_component_ids. If that entry or its
     * array is missing, nothing is recorded or shown.
     */
    fun addStoriesToSession(rootMap: HashMap<String, JSONObject>, event: String, taskId: String,completeTask:String){
        val appComponentString = NudgeSessionData.appComponents.toString()
        DebugLogger.debugLog("App Components", appComponentString)
        val rootId = rootMap.keys.firstOrNull()
        val rootMapElement = rootId?.let { rootMap[it] }
        val appComponentIdMap =
            rootMapElement?.let { getJsonArray("app_component_ids", it) }
        // Merged from the task text alone, with rewards, status and event properties passed as
        // null, unlike the merge done in trigger.
        val mergedList = VariantMerger.mergeVariants(
            org.json.JSONObject(completeTask), null, null, null
        )
        // Iterate over app component IDs and add each to NudgeStories
        appComponentIdMap?.let { array ->
            for (i in 0 until array.length()) {
               rootMapElement?.let {
                   val tag = array.optString(i)
                   DebugLogger.debugLog("Story","Tag: $tag")
                    // Recorded before any view lookup, so the tag maps to this task even when no
                    // tray with that tag is on screen. If the tag is already present, its earlier
                    // taskId is overwritten.
                    NudgeSessionData.nudgeStories[tag] = taskId
                    // NudgeSessionData.context must be an Activity or null. A null context or a
                    // missing content view leaves the tag recorded but fills no tray.
                    val activity = NudgeSessionData.context as Activity?
                    val contentView = activity?.findViewById<ViewGroup>(android.R.id.content)
                    val viewgroup= contentView?.let { it1 -> findAllViewGroupsWithTag(it1, tag) }
                    // Every matching view group is filled, so two trays sharing a tag both show
                    // this task's stories.
                    viewgroup?.forEach { showStories(it, tag, mergedList, completeTask) }


                }

            }
        }

        // Log updated app components
        val appComponentStringAfter = NudgeSessionData.appComponents.toString()
        DebugLogger.debugLog("App Components", appComponentStringAfter)
    }


    companion object {
        /** Fills one tray (a tray attached later too, from NudgeSessionData.nudgeStories) with the task's stories. */
        fun showStories(tray: ViewGroup, tag: String, mergedList: List<JSONObject>, completeTask: String) {
            DebugLogger.debugLog("Story","View Found")
            // StoryComapanion gets the tray's view id, the merged list, the parsed task and the
            // tag, and calls the listener below on each tap.
            StoryComapanion().showStories(tray.id, mergedList, object :StoryClickListener{
                override fun onStoryClick(
                    story: JSONObject,
                    arrayposition: Int
                ) {
                    try {
                        val intentToHome =
                            Intent("Nudge-Broadcast-Listener")
                        intentToHome.putExtra(
                            "type",
                            0
                        )
                        intentToHome.putExtra("storyArrayPosition",arrayposition)
                        // The clicked story object itself is not sent. The receiver gets the whole
                        // task text plus the position, under the same keys that onEvent reads
                        // back.
                        intentToHome.putExtra("storyJsonObject", completeTask.toString())



                        // With no context, the broadcast is skipped without any log.
                        NudgeSessionData.context?.let {
                            LocalBroadcastManager.getInstance(it)
                                .sendBroadcast(intentToHome)
                        }
                    } catch (e: Exception) {
                        // Handle exceptions if any
                        val category = SentinelCategory.ApiValidation
                        val subCategory = SentinelSubCategory.TRACK
                        // Any failure while building or sending the broadcast is only logged, and
                        // the tap has no other effect.
                        DebugLogger.errorLog("sending", "Here", e)
                    }

                }


            },org.json.JSONObject(completeTask),tag)
        }
    }


    /**
     * Depth-first search that adds a matching group before searching inside it. For example, if
     * content holds A tagged "x" whose child B is also tagged "x", the result is [A, B]. root
     * itself is never tested, children that are not ViewGroups are skipped, and tags are compared
     * with equals.
     */
    fun findAllViewGroupsWithTag(root: ViewGroup, tag: Any): MutableList<ViewGroup> {
        val matchingViews = mutableListOf<ViewGroup>()

        // Iterate through child views
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)

            // Check if the child is a ViewGroup
            if (child is ViewGroup) {
                // Check if the tag matches and add the child to the list if it does
                if (tag == child.tag) {
                    matchingViews.add(child)
                }

                // Recur to search in nested child views
                matchingViews.addAll(findAllViewGroupsWithTag(child, tag))
            }
        }

        return matchingViews
    }


    override fun getCallback(callback: CampaignRouter.Callback2) {
        // nothing to do here
    }

    override fun trigger(
        context: Context?,
        userStatId: String?,
        taskId: String?,
        position: Int?,
        event: String,
        taskDetails: org.json.JSONObject,
        rewards: JSONArray?,
        taskStatus: org.json.JSONObject?,
        eventProperty: HashMap<String, Any>?,
        userDetails: UserDetails,
        destinationRoot: String?,
        rootParameters: HashMap<String, Any>?
    ) {
        // Scale factors are refreshed before any tray is filled.
        NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(it) }
        val mergedList = VariantMerger.mergeVariants(
            taskDetails, rewards, taskStatus, eventProperty
        )
        // Every merged variant needs an "id", otherwise getString throws. Variants sharing an id
        // collapse to the last one.
        val rootMap = mergedList.associateByTo(HashMap<String, JSONObject>()) { it.getString("id") }
        // add a mapping of the id to the id in the NudgeSession storyTag that redirects the componentId to taskId
        addStoriesToSession(rootMap,event, taskId.toString(),taskDetails.toString())
        // Further processing of the trigger
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeStoriesCallback(
                "STORY_DATA_RECEIVED",null
            )
        )
        DebugLogger.debugLog("","Received Campaign at Stories Ui${taskDetails}")
    }

    override fun onEvent(event: NudgeCallback) {
        when (event) {
            is NudgeInternalCallback -> {

                // Handle the internal callback event
                if (event.action == "STORY") {
                    // These keys match the extras put on the tray click broadcast. Both values
                    // must be present with these types, or the casts throw.
                    val storyJsonObject= event.data?.get("storyJsonObject") as String
                    val arrayPosition= event.data?.get("storyArrayPosition") as Int
                    NudgeSessionData.context?.let {
                        // StoryActivity receives the task text under completeJSON, plus the tapped
                        // position.
                        val intent= Intent(it,StoryActivity::class.java)
                        intent.putExtra("completeJSON",storyJsonObject)
                        intent.putExtra("storyArrayPosition",arrayPosition)
                        NudgeSessionData.context?.startActivity(intent)
                    }
                }


            }

            else -> {
            }
        }
    }
}
