/*
 * Waits until a ContainerView has been laid out with a positive size, then sizes its
 * RoundedImageView to match and loads the background asset into it with Picasso. Each global
 * layout pass launches a main-thread coroutine that re-reads the size. Passes that see a zero size
 * leave the listener registered, so a later pass tries again.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContainerLayoutListener(
    private val container: ContainerView,
    private val properties: ContainerProperties,
    private val imageView: RoundedImageView
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs on global layout passes while registered, and unregisters itself once the container has
     * a positive size, so the sizing and the image load happen once.
     */
    override fun onGlobalLayout() {
            CoroutineScope(Dispatchers.Main).launch {
                DebugLogger.debugLog("container1010", " ${container.width} and height ${container.height}" + " for assets ${properties.bgColor}")

                // A width or height of 0 means the container has not been measured yet, so nothing
                // happens on this pass.
                if (container.width > 0 && container.height > 0) {
                    val width = container.width
                    val height = container.height
                    // The qualified this is needed because inside launch, a plain this refers to
                    // the coroutine scope, not the listener.
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this@ContainerLayoutListener)
                    DebugLogger.debugLog("container1010", " $width and height $height for assets ${NudgeSessionData.baseAssetUrl}${properties.asset}")

                    // Gives the image the container's exact pixel size, using FrameLayout layout
                    // params.
                    imageView.layoutParams = FrameLayout.LayoutParams(container.width, container.height)

                    // platformEnum is held as an int, so it is compared with the enum's ordinal.
                    // On React Native, a container for which handleAppComponent returns true skips
                    // the image load.
                    if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal && container.handleAppComponent()) {
                        DebugLogger.debugLog("BG IMAGE", "nOT lOADING FOR aPPcOMPONENT")
                    } else {
                        // asset must be non-null on this path; AssetUrlBuilder turns it into the
                        // URL that Picasso loads.
                        Picasso.get()
                            .load(AssetUrlBuilder.buildAssetUrl(properties.asset!!))
                            .into(imageView)
                    }
                }
            }

    }
}
