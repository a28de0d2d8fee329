/*
 * Carries everything a finished screenshot upload needs and, when executed, registers the page
 * through ScreenshotHelper.addPage. Only on Flutter are the screenshot width and height forwarded,
 * which makes addPage report them as the page size. Other platforms use the overload that passes
 * null, so the measured device size is used. tag serves only as the log tag.
 */
package com.zenmevan.nudgecorev2.repository

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.ViewDetails
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.DebugLogger

class ScreenshotRetryAction(
    private val tag: String,
    private val fileName: String,
    private val file: Uri?,
    private val imageData: Bitmap,
    private val viewData: List<ViewDetails>?,
    private val activity: Activity,
    private val fragmentName: String,
    private val props: Any?,
    private val screenShotWidth: Int?,
    private val screenShotHeight: Int?) {
    fun execute() {

        if(PLATFORM.FLUTTER.ordinal == NudgeSessionData.platformEnum){
            DebugLogger.debugLog(tag,"Overriding screenshot dimensions for Flutter")
            ScreenshotHelper.addPage(fileName, file, imageData, viewData, activity, fragmentName, props, screenShotWidth, screenShotHeight)
        }else{
            ScreenshotHelper.addPage(fileName, file, imageData, viewData, activity, fragmentName, props)
        }
    }
}
