/*
 * Loads a nudge image into an ImageView at a fixed size and prefers a locally stored copy. The
 * local lookup runs in the caller's coroutine. Drawing is then launched on the main thread, so the
 * function returns before the image appears. URLs containing ".gif" go through Glide as animated
 * GIFs. Other URLs go through Picasso, where a failed load of the stored copy is retried with the
 * original URL.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.localDB.LocalImageStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun NudgeImageLoader(width: Int, height: Int, imageView: ImageView, imageUrl: String) {
    // Locally stored image when available, looked up once
    val image = NudgeSessionData.context?.let {
        // A null context leaves image null. Outside the GIF path, a null or any other type then
        // matches no branch of the when, and nothing is loaded.
        LocalImageStore(it).getCachedImage(imageUrl)
    }

    CoroutineScope(Dispatchers.Main).launch {
        // The check is a substring match, so a URL such as "photo.GIF?x=1" also takes the Glide
        // path.
        if (imageUrl.contains(".gif", ignoreCase = true)) {
            // GIF
            NudgeSessionData.context?.let {
                Glide.with(it).asGif()
                    .load(image)
                    .override(width, height)
                    .dontTransform()
                    .into(imageView)
            }
        } else {
            // Not a GIF
            when (image) {
                is java.io.File -> {
                    Picasso.get()
                        .load(Uri.fromFile(image))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .resize(width, height)
                        .into(imageView, object : Callback {
                            override fun onSuccess() {}
                            // If the stored copy fails to load, this fetches imageUrl itself, and
                            // the second try has no callback.
                            override fun onError(e: Exception?) {
                                Picasso.get()
                                    .load(imageUrl)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(width, height)
                                    .into(imageView)
                            }
                        })
                }

                is String -> {
                    // A String result is handed to Picasso as it is, and its failure path is the
                    // same as in the File case.
                    Picasso.get()
                        .load(image)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .resize(width, height)
                        .into(imageView, object : Callback {
                            override fun onSuccess() {}
                            override fun onError(e: Exception?) {
                                Picasso.get()
                                    .load(imageUrl)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(width, height)
                                    .into(imageView)
                            }
                        })
                }
            }
        }
    }
}
