/*
 * Maps layout and font sizes onto the current screen relative to a 720 by 1440 pixel reference.
 * updateScaleFactors stores width and height ratios in NudgeSessionData, and scaleWidth,
 * scaleHeight and scaleFontSize multiply by those shared factors. updateScaleFactors must
 * therefore run before them for non-nudge sizes to match the current display.
 */
package com.zenmevan.nudgecorev2.utility

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData

object ScaleUtils {



    fun updateScaleFactors(context: Context) {
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getMetrics fills the system DisplayMetrics object with the default display's values,
        // which the next two lines read.
        val scale= wm.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels.toFloat()
        val screenHeight = displayMetrics.heightPixels.toFloat()
        DebugLogger.debugLog("scale ratioD", "$screenWidth $screenHeight")

        // A 1080 by 2160 pixel screen gives a factor of 1.5 for both width and height.
        NudgeSessionData.widthScale = screenWidth / 720f
        NudgeSessionData.heightScale = screenHeight / 1440f
    }

    fun scaleWidth(width: Int, context: Context, isNudge: Boolean): Int {
        val resources = context.resources
        val scaleFactor = if (isNudge) NudgeSessionData.nudgeswidthScale else NudgeSessionData.widthScale
        val density = resources.displayMetrics.density
        // toInt truncates, so a width of 101 at a factor of 1.5 gives 151, not 152.
        return (scaleFactor * width).toInt()
    }

    fun scaleHeight(height: Int, context: Context, isNudge: Boolean): Int {
        val resources = context.resources
        val scaleFactor = if (isNudge) {
            NudgeSessionData.nudgesheightScale
        } else {
            DebugLogger.debugLog("NudgeScalling","heightScale: ${NudgeSessionData.heightScale}")
            NudgeSessionData.heightScale
        }
        val density = resources.displayMetrics.density
        return (scaleFactor * height).toInt()
    }


    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }



    fun scaleFontSize(fontSizeSp: Int, context: Context): Int {
        val resources = context.resources
        val scaledSp = (fontSizeSp * NudgeSessionData.heightScale);
        val systemDensity = resources.displayMetrics.scaledDensity

        DebugLogger.debugLog("system Scale Factor", systemDensity.toString())
        // Retrieve system scaling factor from fontScale

        val systemScale = resources.configuration.fontScale

        DebugLogger.debugLog("system Scale Factor", systemScale.toString())

        // A system font scale of 2.0 counts as 1.5, while smaller values pass through unchanged.
        val adjustedScale = systemScale.coerceAtMost(1.5f)

        // With 14 sp, heightScale 1.5, scaledDensity 3.0 and fontScale 1.2: 21 / 3.0 = 7, times
        // 1.2 is 8.4, which truncates to 8.
        val scaledPx = ((scaledSp / systemDensity) * adjustedScale).toInt()
        return scaledPx
    }







}
