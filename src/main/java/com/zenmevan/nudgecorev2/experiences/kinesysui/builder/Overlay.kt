package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Templates of the current page by key ("pr_<n>", "priority_<name>"), taken from the root JSON. */
object ComponentInflater {
    var templates: JSONObject = JSONObject()

    @Throws(JSONException::class)
    fun getTemplateFromKey(key: String): JSONObject = templates.getJSONObject(key)
}

/** The one overlay layer shown above the activity content. */
object OverlaySingletonView {
    var overlay: FrameLayout? = null

    fun nullifyChildren() {
        overlay?.let { it.removeAllViews(); (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }
}

/** Shows a built container over the whole activity window. */
object OverlayManager {
    /** Null when the context is not an Activity. */
    fun showOverlay(context: Context, config: View): View? {
        val decor = (context as? Activity)?.window?.decorView as? ViewGroup ?: return null
        OverlaySingletonView.nullifyChildren()
        val layer = FrameLayout(context)
        (config.parent as? ViewGroup)?.removeView(config)
        layer.addView(config)
        decor.addView(layer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        OverlaySingletonView.overlay = layer
        return layer
    }
}

/** NEXT_NUDGE: replaces the page with the pending next template (transitionJson), sliding it in. */
class TransitionAnimationManager(private val builder: KinesysUiBuilder) {
    fun transition(
        context: Context, root: JsonObject, template: JsonObject?, experienceId: String, startIndex: Int?,
        message: JSONArray?, dynamicOptions: JSONObject?, metadata: JSONObject?, overrideIndex: Int?, indexMap: HashMap<String, String>
    ) {
        val next = builder.transitionJson ?: return
        builder.destroyKinesysNudge(experienceId)
        builder.renderTemplate(next, root.get("id")?.asString ?: "", experienceId, true)
        builder.container?.let { it.startAnimation(builder.createSlideAnimation(next.optInt("transition", 3), it)) }
        builder.transitionJson = null
    }
}
