/*
 * Sets up and fills a horizontal story strip inside a NudgeStoryTray on the main thread.
 * initializeWithShimmer attaches an empty StoriesAdapter to the first RecyclerView found in the
 * tray. It registers an observer that reports the list's size on changes, inserts and removals.
 * showStories sends an experience-open event with campaign and first-story details, then attaches
 * a new StoriesAdapter that carries the tray's heading colours, rebuilding the RecyclerView when a
 * StoriesAdapter is already attached. Both paths call logRecyclerViewSize, which queues its read
 * with post and dispatches NUDGE_STORY_VISIBLE with the height, width and tray tag.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesAdapter
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryClickListener
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.debugLogError
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class StoryComapanion {
    /**
     * Launches a main-dispatcher coroutine, so it returns at once and the view work runs later.
     * Any exception is caught and logged instead of being thrown, including a null tray (it is
     * used without a null check) or a tray with no RecyclerView (which fails the !! check).
     */
    fun initializeWithShimmer(activity: Activity, viewId: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val tray = activity.findViewById<NudgeStoryTray>(viewId)
                val recyclerView = tray.findViewByType(RecyclerView::class.java)!!
                // Starts with no items, so the adapter shows an empty list until showStories
                // replaces it.
                val temp = ArrayList<JSONObject>(0)
                // The listener ignores clicks.
                val callback = object : StoryClickListener {
                    override fun onStoryClick(story: JSONObject, position: Int) {

                    }
                }
                val adapter = StoriesAdapter(temp, callback)
                debugLog("size", "its null1")
                adapter.showShimmer = false
                debugLog("size", "its null2")
                // Replaces only an adapter that is not a StoriesAdapter, so calling this after
                // showStories keeps the stories already shown. The observer below is registered
                // only on the adapter attached here.
                if (recyclerView.adapter == null || recyclerView.adapter !is StoriesAdapter) {
                    recyclerView.adapter = adapter

                    // Only these three events report size; range changes and moves use the
                    // observer's default methods, which do nothing.
                    recyclerView.adapter?.registerAdapterDataObserver(object :
                        RecyclerView.AdapterDataObserver() {
                        override fun onChanged() {
                            // Handle content changes
                            logRecyclerViewSize(recyclerView, tray.tag.toString())
                        }

                        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                            // Triggered when items are inserted
                            logRecyclerViewSize(recyclerView, tray?.tag.toString())
                        }

                        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                            // Triggered when items are removed
                            logRecyclerViewSize(recyclerView, tray?.tag.toString())

                        }
                    })
                }

                // A fresh horizontal, non-reversed layout manager is set on every call, even when
                // the adapter was kept.
                recyclerView.layoutManager = LinearLayoutManager(activity, HORIZONTAL, false)
                logRecyclerViewSize(recyclerView, tray.tag.toString())
            } catch (exception: Exception) {
                val logMessage = ExceptionFormatter.formatException(
                    exception,
                    TextBuilders.startBuilder("Error in initializeWithShimmer: ")
                )
                debugLogError("RVShimmer", logMessage, exception)
                exception.printStackTrace()
            }
        }
    }

    /**
     * Reads the size inside post, so the values come from a later turn of the main thread's queue
     * rather than the caller's. A view that has not been laid out yet still reports 0 for height
     * and width.
     */
    fun logRecyclerViewSize(recyclerView: RecyclerView, tag: String) {
        recyclerView.post {
            val map = hashMapOf<String, Any>()
            map["HEIGHT"] = recyclerView.height
            map["WIDTH"] = recyclerView.width
            map["TAG"] = tag
            // Carries three keys: HEIGHT and WIDTH in pixels and TAG as text.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback("NUDGE_STORY_VISIBLE", map)
            )
            debugLog("storySize", "Item count: ${recyclerView.adapter?.itemCount}")
            debugLog(
                "storySize",
                "Height: ${recyclerView.height}, Width: ${recyclerView.width}"
            )
            debugLog(
                "storySize",
                "Measured height: ${recyclerView.measuredHeight}, Measured width: ${recyclerView.measuredWidth}"
            )
        }
    }

    /**
     * Sends the open event first, then installs the adapter. It clears StorySessionData's check on
     * success and sets it when an exception is caught.
     */
    fun showStories(
        viewId: Int,
        stories: List<JSONObject>,
        clickListener: StoryClickListener,
        taskDetails: JSONObject?,
        componentName: String
    ) {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                debugLog("Story", "Showing Stories: ${stories.size}")
                // If the session context is null or no tray has this id, the method returns early
                // and check is left unchanged. A non-null context that is not an Activity fails
                // the cast, and the catch below sets check.
                val tray = (NudgeSessionData.context as Activity?)?.findViewById<NudgeStoryTray>(viewId) ?: return@launch
                val recyclerView = tray.findViewByType(RecyclerView::class.java) ?: return@launch
                val map = hashMapOf<String, Any>()
                // When taskDetails is null the value is null.toString(), so CAMPAIGN_ID becomes
                // the text "null" rather than being left out.
                map["CAMPAIGN_ID"] = taskDetails?.let { getString("id", it) }.toString()

                // Reads s_title from the vars object. A missing taskDetails or vars gives the text
                // "null", the same way as CAMPAIGN_ID.
                map["CAMPAIGN_NAME"] =
                    taskDetails?.let { getJsonObject("vars", it) }
                        ?.let {
                            getString("s_title", it)
                        }.toString()
                // An empty list leaves out DISPLAY_ID and DISPLAY_NAME. A first story without
                // these fields gets an empty string.
                if (stories.size > 0) {
                    map["DISPLAY_ID"] = stories.get(0)?.let { getString("id", it) } ?: ""
                    map["DISPLAY_NAME"] = stories.get(0)?.let { getString("name", it) } ?: ""
                }
                map["COMPONENT_ID"] = componentName
                map["DISPLAY_TYPE"] = "BANNER"
                // Dispatched before the adapter is touched, so this event is already sent even if
                // a later step throws.
                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_EXPERIENCE_OPEN.name,
                        map
                    )
                )
                val map1 = hashMapOf<String, Any?>()
                map1["HEIGHT"] = 500
                map1["WIDTH"] = recyclerView.width
                map1["TAG"] = tray.tag
                recyclerView.layoutManager =
                    LinearLayoutManager(NudgeSessionData.context, HORIZONTAL, false)
                // The safe cast treats a missing adapter and an adapter of another type alike:
                // both go to the direct-install branch.
                val existingAdapter = recyclerView.adapter as? StoriesAdapter
                if (existingAdapter == null) {
                    recyclerView.adapter = StoriesAdapter(
                        stories,
                        clickListener,
                        headLightColor = tray.headingLColor,
                        headDarkColor = tray.headingDColor,
                        subHeadDarkColor = tray.subheadingDColor,
                        subHeadLightColor = tray.subheadingLColor
                    )
                    logRecyclerViewSize(recyclerView, tray.tag.toString())
                } else {


                    debugLog("Story", "Adapter not null")
                    debugLog(
                        "RecyclerView",
                        "Child count before removal: ${recyclerView.childCount}"
                    )
                    // Replacement is queued with post. It detaches the adapter and layout manager
                    // and clears the recycled view pool and child views, so views made for the old
                    // stories are not reused. It then attaches a new layout manager and a
                    // StoriesAdapter with the current stories and tray colours.
                    recyclerView.post {
                        debugLog(
                            "Story",
                            TextBuilders.startBuilder("Before setting adapter, stories size: ")
                                .append(existingAdapter.itemCount).toString()
                        )
                        recyclerView.adapter = null
                        recyclerView.layoutManager = null
                        recyclerView.recycledViewPool.clear() // Clear old views
                        recyclerView.removeAllViews()
                        recyclerView.layoutManager =
                            LinearLayoutManager(NudgeSessionData.context, HORIZONTAL, false)
                        recyclerView.adapter = StoriesAdapter(
                            stories,
                            clickListener,
                            headLightColor = tray.headingLColor,
                            headDarkColor = tray.headingDColor,
                            subHeadDarkColor = tray.subheadingDColor,
                            subHeadLightColor = tray.subheadingLColor
                        )
                        logRecyclerViewSize(recyclerView, tray.tag.toString())
                        // Asks for a new layout pass now that the new adapter is attached.
                        recyclerView.requestLayout()


                    }
                    // This runs before the posted block, so it still sees the old adapter and logs
                    // the old item count.
                    val newAdapter = recyclerView.adapter as? StoriesAdapter
                    debugLog("Story", "Adapter assigned, item count: ${newAdapter?.itemCount ?: -1}")
                }
                // Exceptions thrown inside the posted block happen after this try has finished, so
                // they are not caught here and do not set check.
                StorySessionData.NudgeStorySession.check = false
            } catch (exception: Exception) {
                StorySessionData.NudgeStorySession.check = true
                val logMessage = ExceptionFormatter.formatException(
                    exception,
                    StringBuilder().append("Error in showStories: ")
                )
                debugLogError("RVShimmer", logMessage, exception)
            }
        }
    }

    companion object {
        var childviews: Int = -2
        var cornerRadius: Int = 0
    }
}
