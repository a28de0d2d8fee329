/*
 * Feeds a RecyclerView carousel in which each page is one entry of a Gson array, rendered by
 * KinesysUiBuilder into a vertical LinearLayout. The item count decides whether paging wraps:
 * bound positions are reduced modulo the array size, so a very large count repeats the items over
 * and over. Each holder keeps the coroutine of its latest render and cancels it on rebind, so a
 * recycled container is not filled by an older item.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Apart from items, infiniteScroll and context, the constructor values are only passed through to
 * generateUi on every bind; autoScroll and interval go in as isStreak and stateIndex.
 */
class CarouselAdapter(
    private val settings: JSONObject?,
    private val infiniteScroll: Boolean?,
    private val items: JsonArray,
    private val context: Context,
    private val autoScroll: Boolean,
    private val interval: Int,
    private val buttonClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val textClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val imageClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val containerClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val timerClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val swipeClickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val actionHandler: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
    private val root : JSONObject,
    private val styles: JSONObject?,
    private val meta: JSONObject?,
    private val customData: HashMap<String,String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class CarouselViewHolder(val container: LinearLayout) : RecyclerView.ViewHolder(container) {
        /**
         * Render coroutine launched by the most recent bind of this holder; it is null until the
         * first bind.
         */
        var renderJob: Job? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each page is sized MATCH_PARENT in both directions, so one item takes the whole page
        // area.
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
        }
        return CarouselViewHolder(container)
    }

    override fun getItemCount(): Int {
        // When infiniteScroll is false, the count is the real array size. When it is true or null,
        // a non-empty array gives Int.MAX_VALUE, so scrolling in practice never reaches an end,
        // and an empty array gives 0.
        return if(infiniteScroll == false)  items.size()
        else if (items.size() > 0) Int.MAX_VALUE else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val carouselHolder = holder as CarouselViewHolder

        // Check if items is empty
        if (items.size() == 0) {
            // This is a defensive stop that also keeps the modulo below from dividing by zero.
            DebugLogger.logWithSentinel("CarouselAdapter", "Items array is empty.")
            return
        }

        // Handle infinite scrolling
        val carouselPosition = if (items.size() > 0) position % items.size() else 0

        // Example: with 3 items, adapter position 7 binds item 7 % 3 = 1, and that wrapped index
        // is also what generateUi receives as currentTask.
        DebugLogger.debugLog("CarouselAdapter", "Binding item at position: $carouselPosition")

        val currentItem = items[carouselPosition].asJsonObject

        // generateUi takes a widget-list JSON string, so the single item is wrapped as a widgets
        // array of one and serialized.
        val widgetsObject = JsonObject()
        val jsonArray = JsonArray().apply {
            add(currentItem) // Add the current item to the array
        }
        widgetsObject.add("widgets", jsonArray)

        // Clear the container before adding new content
        carouselHolder.container.removeAllViews()

        // Cancel before relaunching. Holders are recycled, and an unfinished render for a previous
        // position could otherwise still add views into this container after it was cleared.
        carouselHolder.renderJob?.cancel()
        carouselHolder.renderJob = CoroutineScope(Dispatchers.Main).launch {
            // Rendering uses the session's Activity rather than the adapter's context; when that
            // is null, the page stays empty.
            val activity = (NudgeSessionData.context as Activity?)
            if (activity != null) {
                KinesysUiBuilder().generateUi(
                    uiComponents = widgetsObject.toString(),
                    context = activity,
                    containerView = carouselHolder.container,
                    taskData = styles,
                    taskStatus = meta,
                    extras = null,
                    buttonClickHandler = buttonClickHandler,
                    textClickHandler = textClickHandler,
                    imageClickHandler = imageClickHandler,
                    containerClickHandler = containerClickHandler,
                    timerClickHandler = timerClickHandler,
                    swipeClickHandler = swipeClickHandler,
                    customHandler = actionHandler,
                    isAsync = false,
                    isPreview = false,
                    customData = customData,
                    currentTask = carouselPosition,
                    isStreak = autoScroll,
                    stateIndex = interval,
                    templateData = settings,
                    rootJson = root,
                )
            }
        }

        // Ensure items are centered
        carouselHolder.container.gravity = Gravity.CENTER
    }

}
