/*
 * Loads an image asset as a text view's background once the view has a real size. When the global
 * layout callback sees a positive width and height, it resolves the asset to a URL. GIF URLs go
 * through Glide as a looping animated drawable. Other URLs go through Picasso as a bitmap sized
 * and rounded to the view. In both paths a requested border is stacked on top with a LayerDrawable
 * before the result becomes the background, and load or drawable errors are logged rather than
 * thrown.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornersWithBorderTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registered as a global layout listener so the view's width and height are known before any image
 * is requested; it unregisters itself on its first callback.
 */
class BackgroundLoader(
    private val view: PropertyTextView,
    private val properties: TextProperties,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The body is posted to the main dispatcher, so it runs after this callback returns, and
        // all view access in the load callbacks stays on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            DebugLogger.debugLog("container1010", " " + view.width + " and height " + view.height + " for assets " + properties.asset)
            // Both dimensions must be positive, because createScaledBitmap rejects a zero width or
            // height and Picasso's resize needs a real target size.
            if (view.width > 0 && view.height > 0) {
                DebugLogger.debugLog("container10101", " " + view.width + " and height " + view.height + " for assets " + properties.asset)

                // Load the background: GIFs through Glide, other images through Picasso
                val backgroundUrl = properties.asset
                val bgUrl = AssetUrlBuilder.resolve(backgroundUrl!!)
                // The suffix check ignores case, so "promo.GIF" takes the Glide path, while
                // "promo.gif?v=2" does not end in ".gif" and goes to Picasso.
                val isGIF = bgUrl.endsWith(".gif",true)

                if(isGIF){

                // Glide is asked for a GifDrawable so the animation frames are kept rather than
                // decoding a single still bitmap.
                val builder = Glide.with(view.context)
                    .asGif()
                    .load(bgUrl)
                // A CustomTarget hands back the drawable itself instead of binding it into an
                // ImageView, because the result is used as a background.
                builder.into(object : CustomTarget<GifDrawable>() {
                    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                        try {
                            // Looping and starting are set here because a CustomTarget, unlike
                            // Glide's view targets, does not start the animation itself.
                            resource.setLoopCount(GifDrawable.LOOP_FOREVER) // -1 = infinite loop
                            resource.start()
                            var finalDrawable: Drawable = resource

                            if (properties.hasBorder) {
                                val borderDrawable = BorderDrawable(
                                    topPosition = properties.border.top,
                                    rightPosition = properties.border.right,
                                    bottomPosition = properties.border.bottom,
                                    leftPosition = properties.border.left,
                                    color = ColorParser.parseColor(properties.borderColor),
                                    cornerRadius = properties.roundness.toFloat(),
                                    opacity = properties.borderOpacity,
                                    0,
                                    0
                                )

                                // LayerDrawable draws layers in array order, so the border is
                                // painted over the GIF and both fill the view's bounds.
                                val layers = arrayOf(finalDrawable, borderDrawable)
                                val layerDrawable = LayerDrawable(layers)
                                finalDrawable = layerDrawable
                            }

                            view.background = finalDrawable

                        } catch (e: Exception) {
                            // Errors from building the border or parsing its colour are caught and
                            // logged, so the view keeps its previous background instead of the
                            // exception escaping Glide's callback.
                            DebugLogger.logWithSentinel(
                                "Drawable Error",
                                ExceptionFormatter.formatException(
                                    e,
                                    TextBuilders.startBuilder("Error while applying GIF: ")
                                )
                            )
                        }
                    }

                    // On failure only a log line is written, and the view's background is left as
                    // it was.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        val errorMessage = "Failed to load GIF: $errorDrawable"
                        Log.e("NUDGE GIF Load Error", errorMessage)
                    }

                    // Nothing is released when the request is cleared, so an already-applied GIF
                    // stays on the view.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })

                }
                else{
                // Picasso decodes at the view's current size and applies the rounding
                // transformation with roundness as the radius and 0 for the four named corner
                // values.
                Picasso.get()
                    .load(AssetUrlBuilder.resolve(properties.asset!!))
                    .resize(view.width, view.height)
                    .transform(
                        RoundedCornersWithBorderTransformation(
                            topLeft = 0f,
                            topRight = 0f,
                            bottomLeft = 0f,
                            bottomRight = 0f,
                            radius = properties.roundness.toFloat(),
                        ),
                    ).into(
                        object : Target {
                            override fun onBitmapLoaded(
                                bitmap: Bitmap?,
                                from: Picasso.LoadedFrom?,
                            ) {
                                // A null bitmap is dropped without logging or changing the
                                // background.
                                if (bitmap != null) {
                                    try {
                                        // The bitmap is rescaled to the view size read when it
                                        // arrives, with filtering. For example, a 300x200 result
                                        // on a view now 320x200 becomes 320x200, so the background
                                        // matches the current bounds.
                                        val scaledBitmap =
                                            Bitmap.createScaledBitmap(
                                                bitmap,
                                                view.width,
                                                view.height,
                                                true,
                                            )
                                        val bitmapDrawable = BitmapDrawable(view.context.resources, scaledBitmap)
                                        // The border is layered exactly as in the GIF path, with
                                        // the bitmap first and the border drawn over it.
                                        if (properties.hasBorder) {
                                            view.background =
                                                LayerDrawable(
                                                    arrayOf(
                                                        bitmapDrawable,
                                                        BorderDrawable(
                                                            topPosition = properties.border.top,
                                                            rightPosition = properties.border.right,
                                                            bottomPosition = properties.border.bottom,
                                                            leftPosition = properties.border.left,
                                                            color = ColorParser.parseColor(properties.borderColor),
                                                            cornerRadius = properties.roundness.toFloat(),
                                                            opacity = properties.borderOpacity,
                                                            0,
                                                            0
                                                        ),
                                                    ),
                                                )
                                        } else {
                                            view.background = bitmapDrawable
                                        }
                                    } catch (e: Exception) {
                                        // Drawable or colour-parsing errors are logged with a
                                        // prefix that names this path, and the background stays
                                        // unchanged.
                                        DebugLogger.logWithSentinel(
                                            "Drawable Error",
                                            ExceptionFormatter.formatException(
                                                e,
                                                TextBuilders.startBuilder("Error while creating drawable: ")
                                            )
                                        )
                                    }
                                }
                            }

                            // A failed load is only logged, and no error drawable is applied.
                            override fun onBitmapFailed(
                                e: Exception?,
                                errorDrawable: Drawable?,
                            ) {
                                val errorMessage = "Image loading failed: ${e?.message}"
                                Log.e("NUDGE Picasso Error", errorMessage)
                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            }
                        },
                    )
            }
            }
        }
        // The listener is removed synchronously, before the launched block runs, so later layout
        // passes do not start another load.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
