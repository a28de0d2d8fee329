/*
 * Shows a survey image in an ImageView, preferring a copy from LocalImageStore over imageUrl. load
 * first looks up the stored copy, then launches a Main-thread coroutine that chooses by URL and
 * border flag: Glide for GIFs, nothing for SVGs, and Picasso otherwise. Picasso resizes to width
 * by height unless the image has a border. When a stored copy fails to load, it is reloaded once
 * from imageUrl. load returns as soon as that coroutine is launched, not when the image appears.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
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

/**
 * widget is read only for its context, which Glide needs; image is read only for hasBorder, so a
 * null image takes the resize case.
 */
internal class SurveyImageViewLoader(
    val imageUrl: String,
    val imageView: ImageView,
    val widget: ThumbsRatingView,
    val width: Int,
    val height: Int,
    val image: Image?
) {

    /**
     * Must be called from a coroutine. The view work runs in a fresh Main scope, so cancelling the
     * caller does not cancel it, and setting scaleType or calling into happens on the main thread.
     */
    suspend fun load() {
        val context = NudgeSessionData.context
        // Locally stored copy of the image, or null when no context is available
        val data = if(context != null){
            // A File result is loaded by file URI and a String result as given. Any other result,
            // including null when there is no context, falls back to imageUrl.
            val store = LocalImageStore(context)
            store.load(imageUrl)
        } else
            null

        CoroutineScope(Dispatchers.Main).launch {

            try {
                // Matching ignores case, and .gif may appear anywhere in the URL, so "a.GIF" and
                // "a.gif?v=2" both take the GIF case. .svg must end the URL.
                when {
                    // This case is checked first, so GIFs skip the border and resize branches. The
                    // GIF is loaded from data, or from imageUrl when nothing is stored.
                    imageUrl.contains(".gif", true) -> {
                        DebugLogger.debugLog("ImageUrl GIF",imageUrl)
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        // override decodes the GIF at width by height, and dontTransform stops
                        // Glide's own fitting, so the FIT_XY stretch set above decides the layout.
                        Glide.with(widget.context)
                            .asGif()
                            .load(data ?: imageUrl)
                            .override(width,height)
                            .dontTransform()
                            .into(imageView)
                    }
                    // An SVG URL is only logged; nothing is loaded, and imageView keeps whatever
                    // it showed before.
                    imageUrl.endsWith(".svg", true) -> {
                        DebugLogger.debugLog("ImageUrl subtask SVG",imageUrl)
                    }

                    // Bordered images are loaded without resize, at the size Picasso decodes. A
                    // null image does not match here.
                    image?.hasBorder == true -> {

                        // When data is null or of another type, imageUrl is loaded.
                        if (data is File) {
                            // NO_CACHE makes Picasso skip the HTTP disk cache on network fetches.
                            val loader = Picasso.get()
                                .load(Uri.fromFile(data))
                                .networkPolicy(NetworkPolicy.NO_CACHE)

                            loader.into(imageView,object : Callback {
                                override fun onSuccess() {
                                }

                                // The failed stored copy is retried once from imageUrl with no
                                // callback, so a second failure goes unreported.
                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE).into(imageView)
                                }
                            })
                        } else if(data is String) {
                            val loader = Picasso.get()
                                .load(data)
                                .networkPolicy(NetworkPolicy.NO_CACHE)

                            loader.into(imageView,object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE).into(imageView)
                                }
                            })

                        } else {
                            Picasso.get()
                                .load(imageUrl)
                                .networkPolicy(NetworkPolicy.NO_CACHE).into(imageView)
                        }
                    }
                    else -> {

                        DebugLogger.debugLog("ImageUrl subtask",imageUrl)

                        // Here the image is forced to exactly width by height. With 120 and 80, a
                        // 300x300 source shows as 120x80, since no centerCrop or centerInside
                        // keeps its aspect ratio.
                        if (data is File) {
                            val loader = Picasso.get()
                                .load(Uri.fromFile(data))
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(width, height)

                            // The retry keeps the same resize, so the fallback gets the same size
                            // as the stored image.
                            loader.into(imageView, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl) // Load the image from the URL if the local image fails to load
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(imageView)
                                }
                            })
                        } else if(data is String) {
                            val loader = Picasso.get()
                                .load(data)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(width, height)

                            loader.into(imageView, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl) // Load the image from the URL if the local image fails to load
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(imageView)
                                }
                            })
                        } else {
                            Picasso.get()
                                .load(imageUrl)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(width, height)
                                .into(imageView)
                        }

                    }
                }
            } catch (e: Exception) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                // Only exceptions thrown while requests are built land here, such as Picasso
                // rejecting resize(0, 0). Failures during loading go to the Callback objects, or
                // are not reported where none is passed.
                DebugLogger.errorLog("Error",e.toString(),e)
            }
        }
    }
}
