/*
 * Shows one survey image in a rounded view, picking the loader by the URL and the image's border
 * flag. The stored copy is looked up on the caller's coroutine, and the view work then runs in a
 * separate coroutine on the main thread. GIFs go through Glide. Bordered images go through Picasso
 * at their own size, and other images go through Picasso resized to the given width and height.
 * SVG URLs are only logged. On a Picasso error, one more attempt is made from the original URL.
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
 * The width and height are used both as the Glide override size and as the Picasso resize target,
 * so they should be positive pixel sizes.
 */
class SurveyImageLoader(
    private val imageUrl: String,
    private val imageView: RoundedImageView,
    private val host: RatingQuestionView,
    private val width: Int,
    private val height: Int,
    private val image: Image?
) {

    /**
     * Looks up the locally stored copy of the image, then loads it into the view on the
     * main thread. If loading the stored copy fails, the original URL is loaded instead.
     */
    suspend fun load() {
        // With no context in the session, both this and imagePathObj are null, so the Picasso
        // branches below load nothing and Glide is handed a null model.
        val localImageStore = NudgeSessionData.context?.let { LocalImageStore(it) }
        val imagePathObj = localImageStore?.getImage(imageUrl)

        // The coroutine runs in a fresh scope that nobody keeps, so load returns without waiting
        // for the image, and the request is not cancelled when the caller's scope is cancelled.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                when {
                    // The order of these branches matters: a URL that contains ".gif" anywhere,
                    // for example "x.GIF?v=2", takes this branch even if the image has a border.
                    imageUrl.contains(".gif", true) -> {
                        DebugLogger.debugLog("ImageUrl GIF", imageUrl)
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(host.context)
                            .asGif()
                            .load(imagePathObj)
                            .override(width, height)
                            .dontTransform()
                            .into(imageView)
                    }

                    // Nothing is placed into the view for SVGs, so the view keeps whatever it
                    // showed before.
                    imageUrl.endsWith(".svg", true) -> {
                        DebugLogger.debugLog("ImageUrl subtask SVG", imageUrl)
                    }

                    // A null image or a false or null flag falls through to the resized branch
                    // below. This branch loads without resize, so Picasso keeps the source
                    // dimensions.
                    image?.hasBorder == true -> {
                        // The stored copy can come back as a File or as a String. Any other type,
                        // or null, leaves the view untouched.
                        if (imagePathObj is File) {
                            Picasso.get()
                                .load(Uri.fromFile(imagePathObj))
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .into(imageView, object : Callback {
                                    override fun onSuccess() {}
                                    // The retry from imageUrl has no callback, so a second failure
                                    // is silent.
                                    override fun onError(e: Exception) {
                                        Picasso.get()
                                            .load(imageUrl)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .into(imageView)
                                    }
                                })
                        } else if (imagePathObj is String) {
                            Picasso.get()
                                .load(imagePathObj)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .into(imageView, object : Callback {
                                    override fun onSuccess() {}
                                    override fun onError(e: Exception) {
                                        Picasso.get()
                                            .load(imageUrl)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .into(imageView)
                                    }
                                })
                        }
                    }

                    else -> {
                        DebugLogger.debugLog("ImageUrl subtask", imageUrl)
                        // These values are captured so that the first request and the retry in the
                        // callback resize to the same size.
                        val targetWidth = width
                        val targetHeight = height

                        if (imagePathObj is File) {
                            Picasso.get()
                                .load(Uri.fromFile(imagePathObj))
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(targetWidth, targetHeight)
                                .into(imageView, object : Callback {
                                    override fun onSuccess() {}
                                    override fun onError(e: Exception) {
                                        Picasso.get()
                                            .load(imageUrl)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(targetWidth, targetHeight)
                                            .into(imageView)
                                    }
                                })
                        } else if (imagePathObj is String) {
                            Picasso.get()
                                .load(imagePathObj)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .resize(targetWidth, targetHeight)
                                .into(imageView, object : Callback {
                                    override fun onSuccess() {}
                                    override fun onError(e: Exception) {
                                        Picasso.get()
                                            .load(imageUrl)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(targetWidth, targetHeight)
                                            .into(imageView)
                                    }
                                })
                        }
                    }
                }
            } catch (e: Exception) {
                val message = e.toString()
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog("Error", message, e)
            }
        }
    }
}
