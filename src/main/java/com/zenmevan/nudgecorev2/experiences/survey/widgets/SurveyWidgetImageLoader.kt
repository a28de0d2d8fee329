/*
 * Loads a survey image into a RoundedImageView, taking its source from LocalImageStore. load looks
 * up the stored copy, then launches a Main-thread coroutine that chooses by URL and border flag:
 * Glide for GIFs, nothing for SVGs, and Picasso otherwise, resizing to width by height unless the
 * image has a border. In the Picasso cases, a stored copy that fails is reloaded once from
 * imageUrl. When there is no File or String copy, those cases load nothing. load returns once the
 * coroutine is launched.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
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

/**
 * widget is used only for its context, which Glide needs; image is used only for hasBorder, so a
 * null image takes the resize case.
 */
internal class SurveyWidgetImageLoader(
    val imageUrl: String,
    val target: RoundedImageView,
    val widget: SurveyQuestionView2,
    val width: Int,
    val height: Int,
    val image: Image?
) {

    /**
     * Must run in a coroutine. The launched work uses a fresh scope, so it is not cancelled along
     * with the caller.
     */
    suspend fun load() {
        val context = NudgeSessionData.context
        // Locally stored copy of the image, or null when no context is available
        val data = if(context != null){
            // A File result is loaded by file URI and a String result as given. Any other result,
            // including null without a context, matches neither test below.
            val store = LocalImageStore(context)
            store.load(imageUrl)
        } else
            null
        CoroutineScope(Dispatchers.Main).launch {

            try {
                // Matching ignores case, and .gif may appear anywhere in the URL, so "a.gif?v=2"
                // counts as a GIF. Cases are tried in order, so GIFs never reach the border or
                // resize cases.
                when {
                    imageUrl.contains(".gif", true) -> {
                        DebugLogger.debugLog("ImageUrl GIF",imageUrl)
                        target.scaleType = ImageView.ScaleType.FIT_XY
                        // Only the stored copy in data is passed to Glide, never imageUrl. It is
                        // decoded at width by height, and dontTransform leaves the stretch to the
                        // FIT_XY set above.
                        Glide.with(widget.context)
                            .asGif()
                            .load(data)
                            .override(width,height)
                            .dontTransform()
                            .into(target)
                    }
                    // SVG URLs are only logged; target is left unchanged.
                    imageUrl.endsWith(".svg", true) -> {
                        DebugLogger.debugLog("ImageUrl subtask SVG",imageUrl)
                    }

                    // Bordered images are loaded at their decoded size, without resize.
                    image?.hasBorder == true -> {

                        if (data is File) {
                         // NO_CACHE makes Picasso skip the HTTP disk cache on network fetches.
                         val loader = Picasso.get()
                             .load(Uri.fromFile(data))
                             .networkPolicy(NetworkPolicy.NO_CACHE)

                            loader.into(target,object : Callback {
                                override fun onSuccess() {
                                }

                                // A failed stored copy is retried once from imageUrl, without a
                                // callback.
                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE).into(target)
                                }
                            })
                        } else if(data is String) {
                            val loader = Picasso.get()
                                .load(data)
                                .networkPolicy(NetworkPolicy.NO_CACHE)

                            loader.into(target,object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl)
                                        .networkPolicy(NetworkPolicy.NO_CACHE).into(target)
                                }
                            })

                        }
                    }
                    else -> {

                        // The image is forced to exactly width by height. With 120 and 80, a
                        // 300x300 source shows as 120x80, since nothing keeps its aspect ratio.
                        DebugLogger.debugLog("ImageUrl subtask",imageUrl)

                        if (data is File) {
                            val loader = Picasso.get()
                                .load(Uri.fromFile(data))
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(width, height)

                            loader.into(target, object : Callback {
                                override fun onSuccess() {
                                }

                                // The retry keeps the same resize, so the fallback matches the
                                // stored image's size.
                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl) // Load the image from the URL if the local image fails to load
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target)
                                }
                            })
                        } else if(data is String) {
                            val loader = Picasso.get()
                                .load(data)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(width, height)

                            loader.into(target, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    Picasso.get()
                                        .load(imageUrl) // Load the image from the URL if the local image fails to load
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target)
                                }
                            })
                        }

                    }
                }
            } catch (e: Exception) {
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                // Only exceptions thrown while requests are built land here, such as Picasso
                // rejecting resize(0, 0). Load failures go to the Callback objects or are dropped.
                DebugLogger.errorLog("Error",e.toString(),e)
            }
        }
    }
}
