/*
 * Shared story state: showStories clears check on success and sets it on error.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import org.json.JSONObject

class StorySessionData {

    companion object NudgeStorySession {
        var check = false
        var storyGameSetting = JSONObject()
    }
}
