/*
 * Links a VideoComponent's player to whether its view is in a window. Attaching resumes playback
 * at full volume. Detaching stops and releases the player and clears the component's reference
 * through the companion accessors, so a later playVideo call builds a fresh player.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.View

import com.zenmevan.nudgecorev2.utility.DebugLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AttachStateListener(private val component: VideoComponent) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        DebugLogger.debugLog("ViewLifecycle", "${v.id} attached to window")
        // Each line reads the player again through getPlayer, so a player that is already released
        // (null) makes these calls do nothing.
        VideoComponent.getPlayer(component)?.volume = 1f
        VideoComponent.getPlayer(component)?.playWhenReady = true
        VideoComponent.getPlayer(component)?.play()
    }

    override fun onViewDetachedFromWindow(v: View) {
        DebugLogger.debugLog("ViewLifecycle", "${v.id} detached from window")
        if (VideoComponent.getPlayer(component) != null) {
            DebugLogger.debugLog("ViewLifecycle", "Player stopped")
            CoroutineScope(Dispatchers.Main).launch {
                VideoComponent.getPlayer(component)?.stop()
                VideoComponent.getPlayer(component)?.release()
                VideoComponent.releasePlayer(component)  // This will set player to null
            }
        }
        // These run straight away on the calling thread, before the launched block, and leave the
        // component's player null.
        VideoComponent.getPlayer(component)?.stop()
        VideoComponent.getPlayer(component)?.release()
        VideoComponent.releasePlayer(component)  // This will set player to null
    }
}
