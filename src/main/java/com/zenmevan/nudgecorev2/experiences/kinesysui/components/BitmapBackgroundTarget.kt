/*
 * Receives Picasso load callbacks and, when a bitmap arrives, wraps it in a BitmapDrawable and
 * sets it as the background of the held view. Failed loads and the pre-load step are only logged.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BitmapBackgroundTarget(val view: BackgroundTargetView) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

        // A null bitmap leaves the view's current background untouched. Either way, a size line
        // such as "Width: 200, Height: 100" goes to the debug log.
        val sizeInfo = if (bitmap != null) {
            // Create a BitmapDrawable from the Bitmap
            val drawable = BitmapDrawable(view.resources, bitmap)

            // Set the drawable as the background of the parent view
            view.background = drawable

            "Width: ${bitmap.width}, Height: ${bitmap.height}"
        } else {
            "Bitmap is null"
        }


        DebugLogger.debugLog("DrawableSize",sizeInfo)

    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        Log.e("NUDGE DrawableSize","Bitmap failed to load ${e?.message}")
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        DebugLogger.debugLog("DrawableSize","Preparing to load bitmap")
    }
}
