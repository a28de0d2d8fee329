/*
 * Waits for the survey view's layout pass to learn its size, then loads the question's background
 * asset and hands it to Glide, sized to that view. The asset bytes are read from LocalImageStore
 * on the IO dispatcher. The result is then routed by URL extension: GIFs go to GifLoadTarget,
 * which loops the animation as the root layout background, and other images go to ImageLoadTarget,
 * which fits and rounds the bitmap before setting it. The listener removes itself on its first
 * callback, so each registration loads at most once, and load failures are only logged.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.localDB.LocalImageStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SurveyImageLayoutListener(
    private val fragment: SurveyExperience,
    private val question: SurveyQuestion,
    private val themeWrapper: ContextThemeWrapper
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A detached view gives a size of 0, which makes the check below skip the load.
        val width = fragment.view?.width ?: 0
        val height = fragment.view?.height ?: 0
        (fragment as? SurveyExperience)?.run {
            // The listener is removed before the size check, so a pass that reports a zero size
            // does not retry on a later layout.
            binding.rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this@SurveyImageLayoutListener)
        }

        if (width > 0 && height > 0) {
            // The coroutine runs on Main so Glide and the view checks happen on the main thread;
            // only the file read moves to IO.
            CoroutineScope(Dispatchers.Main).launch {
                                val url = AssetUrlBuilder.build(question.asset)
                                val imageData = withContext(Dispatchers.IO) {
                                    // With no stored context, imageData is null.
                                    NudgeSessionData.context?.let { LocalImageStore(it).load(url) }
                                }
                                // The view is gone once the survey has been closed; skip the load.
                                if (fragment.view == null) return@launch

                // GIF handling is chosen by the URL suffix, not by the loaded bytes. For example,
                // "a.GIF" counts as a GIF, while a GIF served without the suffix takes the bitmap
                // path.
                val isGif = url.endsWith(".gif", ignoreCase = true)

                if (isGif) {
                    // Glide's RoundedCorners rejects a radius of 0 or less, so a null or zero
                    // roundness is raised to 1 in both branches.
                    Glide.with(themeWrapper)
                        .asGif()
                        .load(imageData)
                        .override(width, height)
                        .transform(RoundedCorners((question.roundness ?: 0).coerceAtLeast(1)))
                        .into(GifLoadTarget(fragment))
                } else {
                    DebugLogger.debugLog("SurveyFragment", "Loading image from asset: $imageData")

                    Glide.with(themeWrapper)
                        .load(imageData)
                        .override(width, height)
                        .transform(RoundedCorners((question.roundness ?: 0).coerceAtLeast(1)))
                        .into(ImageLoadTarget(question,fragment,width,height))
                }
            }
        }
    }

    internal class ImageLoadTarget(
        private val question: SurveyQuestion,
        private val fragment: SurveyExperience,
        private val width: Int,
        private val height: Int
    ) : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // Only the exact string "cover" selects COVER. Null or any other value selects
            // CONTAIN.
            val fit = if (question.bgObjectFit == "cover") SurveyExperience.ObjectFit.COVER else SurveyExperience.ObjectFit.CONTAIN

            try {
                // A resource that is not a BitmapDrawable fails this cast. The error is logged
                // below and the background stays unchanged.
                val bitmap = (resource as BitmapDrawable).bitmap
                val fitted = SurveyExperience.fitBitmap(bitmap, width, height, fit,question)
                // Rounding is applied again here on the fitted bitmap, using the raw roundness.
                // Null roundness means 0.
                val rounded = SurveyExperience.roundBitmap(fitted, question.roundness?.toFloat() ?: 0f)
                // The new drawable takes the root layout's resources, so it is scaled for that
                // display's density.
                val drawable = BitmapDrawable(fragment.binding.rootLayout.resources, rounded)
                fragment.binding.rootLayout.background = drawable
            } catch (e: Exception) {
                DebugLogger.errorLog("Drawable Error", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Error while applying image: ")), e)
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        /**
         * A failed load is written only to Logcat; the existing background is kept.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            val message = "Failed to load image: $errorDrawable"
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            Log.e("NUDGE Image Load Error", message)
        }
    }

    internal class GifLoadTarget(private val fragment: SurveyExperience) : CustomTarget<GifDrawable>() {
        override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
            try {
                // The animation is started by hand because the drawable goes to a view background
                // rather than through an image view target.
                resource.setLoopCount(GifDrawable.LOOP_FOREVER)
                resource.start()
                fragment.binding.rootLayout.background = resource
            } catch (e: Exception) {
                DebugLogger.errorLog("Drawable Error", ExceptionFormatter.formatException(e, TextBuilders.startBuilder("Error while applying GIF: ")), e)
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        /**
         * A failed GIF load is only logged, and the background is left as it was.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            val message = "Failed to load GIF: $errorDrawable"
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            Log.e("NUDGE GIF Load Error", message)
        }
    }
}
