/*
 * Builds a full-width frame, as tall as its content, that holds one NudgeStoryTray filled from the
 * Flutter creation arguments. The constructor reads the story id and the light-mode and dark-mode
 * title and subtitle strings from the args map, and logs them. It passes the four texts to the
 * tray, tags the tray with the id and adds it as the only child. The id is also kept in storyTag
 * for later use.
 */
package com.zenmevan.nudgecore_v2

import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import io.flutter.plugin.common.MethodChannel

class NudgeNativeStoryWidget(
    private val context: Context,
    private val channel: MethodChannel,
    private val args: Any?
) : FrameLayout(context) {

    private val storyTag: String

    init {
        this.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // args must be a Map whose id, titLM, titDM, subLM and subDM entries are all Strings. A
        // missing key or a value of another type makes a cast throw, and construction fails.
        storyTag = (args as Map<String, Any>)["id"] as String
        val storyTitleLightMode = (args as Map<String, Any>)["titLM"] as String
        val storyTitleDarkMode = (args as Map<String, Any>)["titDM"] as String
        val storySubTitleLightMode = (args as Map<String, Any>)["subLM"] as String
        // After the earlier casts Kotlin already treats args as a Map, so no cast is repeated
        // here.
        val storySubTitleDarkMode = args["subDM"] as String
        android.util.Log.d("NudgeNativeStoryWidget", "storyTag: $storyTag")
        android.util.Log.d("NudgeNativeStoryWidget", "storyTitleLightMode: $storyTitleLightMode")
        android.util.Log.d("NudgeNativeStoryWidget", "storyTitleDarkMode: $storyTitleDarkMode")
        android.util.Log.d("NudgeNativeStoryWidget", "storySubTitleLightMode: $storySubTitleLightMode")
        android.util.Log.d("NudgeNativeStoryWidget", "storySubTitleDarkMode: $storySubTitleDarkMode")


        val storyTray = NudgeStoryTray(
            context,

            titleTextLightMode = storyTitleLightMode,
            titleTextDarkMode = storyTitleDarkMode,
            subTitleTextLightMode = storySubTitleLightMode,
            subTitleTextDarkMode = storySubTitleDarkMode
        )

        storyTray.tag = storyTag
        this.addView(storyTray)
    }

    private fun sendSizeCallback(width: Int, height: Int) {

        val paramsToSend = mapOf(
            "SCALE_Y" to width,
            "HEIGHT" to height,
            "TAG" to storyTag
        )

        channel.invokeMethod("nudge_story_visible", paramsToSend)
        android.util.Log.d("NudgeStoryWidget", "sent story size callback with params: $paramsToSend")
    }

    private fun pxToDp(px: Int): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (px / scale).toInt()
    }

}
