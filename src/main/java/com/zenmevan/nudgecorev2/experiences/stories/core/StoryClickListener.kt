/*
 * Callback given the tapped story and its index in the tray.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import org.json.JSONObject

interface StoryClickListener {
    fun onStoryClick(story: JSONObject,arrayposition:Int)
}
