package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.View
import android.widget.ImageView
import androidx.media3.common.Player

/** Hides the video's thumbnail once the first frame is on screen. */
class ThumbnailPlaybackListener(private val thumbnail: ImageView) : Player.Listener {
    override fun onRenderedFirstFrame() {
        thumbnail.visibility = View.GONE
    }
}
