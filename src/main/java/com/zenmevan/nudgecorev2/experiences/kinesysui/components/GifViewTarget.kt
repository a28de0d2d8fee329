/*
 * A Glide target that puts a loaded GIF straight onto a BackgroundTargetView's background, loops
 * it indefinitely and logs success or failure.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.drawable.Drawable
import android.util.Log
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.utility.DebugLogger

internal class GifViewTarget(
    private val view: BackgroundTargetView
) : CustomTarget<GifDrawable>() {

    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {

        view.background = resource
        // A CustomTarget does not start playback, so the loop count and start() are needed for the
        // background to animate.
        resource.setLoopCount(GifDrawable.LOOP_FOREVER)
        resource.start()

        DebugLogger.debugLog("DrawableSize", "GIF loaded")
    }

    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {

        Log.e("NUDGE DrawableSize", "GIF failed to load")
    }
}
