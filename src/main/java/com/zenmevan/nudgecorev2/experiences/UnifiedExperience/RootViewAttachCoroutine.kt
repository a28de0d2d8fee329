/*
 * Attaches a prepared FrameLayout to the full-screen fragment's shared page view and reveals it.
 * When hostRef holds a fragment and NudgeFullScreenFragment.page exists, the layout is added and
 * callback receives the result and params. The layout is then made visible and the host's shimmer
 * hidden, even when no host or page was found.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.view.View
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RootViewAttachCoroutine(
    private val hostRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val layout: FrameLayout,
    private val callback: NudgeFullScreenFragment?,
    private val resultRef: Ref.ObjectRef<JSONObject?>,
    private val params: JSONObject
) {
    suspend fun run() {
        try {
            // Attachment errors, such as addView rejecting a layout that already has a parent, are
            // logged here so that the layout is still shown and the shimmer still hidden.
            if (hostRef.element != null) {
                try {
                    val page = NudgeFullScreenFragment.page
                    if (page != null) {
                        DebugLogger.infoLog("Root View", "RootView Located")
                        page.addView(layout)
                        callback?.setTaskAndRootDetails(resultRef.element, params)
                    } else {
                        DebugLogger.debugLog("Root View", "RootView Not Located")
                    }
                } catch (e: Exception) {
                    DebugLogger.errorLog("NudgeFragment", "Root Not Found", e)
                }
            }
            layout.visibility = View.VISIBLE
            hostRef.element?.hideShimmer()
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "Error",
                ExceptionFormatter.formatException(
                    e, TextBuilders.startBuilder("Exception ")
                ),
                e
            )
        }
    }
}
