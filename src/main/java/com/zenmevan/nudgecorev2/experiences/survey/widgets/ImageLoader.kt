/*
 * Loads a survey image into a RoundedImageView, preferring a locally cached copy looked up by URL
 * and retrying from the remote URL if that local load fails. load() resolves the cached source in
 * the caller's coroutine, then launches on the main dispatcher to pick a loader by URL. GIFs go
 * through Glide at a fixed width and height. Other images go through Picasso, resized to width and
 * height unless the Image has a border. Every Picasso request uses NO_CACHE, so it skips Picasso's
 * disk cache.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.localDB.LocalImageStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageLoader(
    private val imageUrl: String,
    private val target: RoundedImageView,
    private val host: WidgetHost,
    private val width: Int,
    private val height: Int,
    image: Image?
) {
    private val image: Image? = image

    suspend fun load() {
        // Resolve the local source of the image (a File or a String, both loadable by Picasso)
        val ctx = NudgeSessionData.context
        // A null session context leaves source null. Any source that is neither File nor String
        // matches no branch of the Picasso `when` blocks below, so nothing is loaded.
        val source: Any? = ctx?.let { LocalImageStore(it).getCachedImage(imageUrl) }

        // The image libraries and the view must be touched on the main thread. This coroutine is
        // not tied to the caller, so load() returns before the image is shown.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // ".gif" may appear anywhere in the URL, so "a.gif?x=1" takes the Glide path.
                // ".svg" must end the URL, so "b.svg?v=2" falls through to the Picasso branches.
                if (imageUrl.contains(".gif", ignoreCase = true)) {
                    DebugLogger.debugLog("ImageUrl GIF", imageUrl)
                    // FIT_XY stretches the GIF to the view bounds, since override fixes the
                    // decoded size and dontTransform adds no crop of its own.
                    target.setScaleType(ImageView.ScaleType.FIT_XY)
                    Glide.with(host.context)
                        .asGif()
                        .load(source)
                        .override(width, height)
                        .dontTransform()
                        .into(target)
                } else if (imageUrl.endsWith(".svg", ignoreCase = true)) {
                    DebugLogger.debugLog("ImageUrl subtask SVG", imageUrl)
                } else if (image?.hasBorder == true) {
                    // Bordered images get no resize call, so Picasso keeps the decoded size; only
                    // the unbordered branch below forces width by height.
                    when (source) {
                        is File -> Picasso.get().load(Uri.fromFile(source))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(target, object : Callback {
                                override fun onSuccess() {}
                                // The fallback loads once from imageUrl with no callback, so if
                                // that also fails nothing further is tried or logged.
                                override fun onError(exception: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(target)
                                }
                            })
                        is String -> Picasso.get().load(source)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(target, object : Callback {
                                override fun onSuccess() {}
                                override fun onError(exception: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(target)
                                }
                            })
                    }
                } else {
                    DebugLogger.debugLog("ImageUrl subtask", imageUrl)
                    // Same local-then-remote order as the bordered branch, but both attempts are
                    // resized to width by height.
                    when (source) {
                        is File -> Picasso.get().load(Uri.fromFile(source))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .resize(width, height)
                            .into(target, object : Callback {
                                override fun onSuccess() {}
                                override fun onError(exception: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target)
                                }
                            })
                        is String -> Picasso.get().load(source)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .resize(width, height)
                            .into(target, object : Callback {
                                override fun onSuccess() {}
                                override fun onError(exception: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target)
                                }
                            })
                    }
                }
            } catch (e: Exception) {
                // This only catches exceptions thrown while building and starting requests;
                // failures Picasso reports later arrive in onError instead.
                DebugLogger.errorLog("Error", e.toString(), e)
            }
        }
    }
}
