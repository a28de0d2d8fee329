package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ApiRequestHelper {
    /**
     * Carries launch state in Ref holders so the launcher reads and writes the same shared
     * references instead of copies.
     */
    class FullscreenLaunchCoroutine(
        private val helper: ApiRequestHelper,
        private val userDetails: UserDetails,
        private val mode: String,
        private val widgetId: String?,
        private val experienceId: String,
        private val sessionComponents: HashMap<String, JSONObject>,
        private val params: HashMap<String, Any>,
        private val detailsRef: Ref.ObjectRef<JSONObject?>,
        private val arrayRef: Ref.ObjectRef<JSONArray?>,
        private val headersRef: Ref.ObjectRef<HashMap<String?, String?>?>,
        private val fragmentManagerRef: Ref.ObjectRef<NudgeFragmentManager?>,
        private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
        private val rootRef: Ref.ObjectRef<JSONObject?>,
        private val jsonArray: JSONArray,
        private val taskDetails: JSONObject
    ) {
        suspend fun run() {
            try {
                // A missing or unreadable "type" yields null, which skips session registration and
                // goes straight to launching.
                val type = getInt("type", detailsRef.element)
                val fullscreenValue = DISPLAY_TYPE.Fullscreen.value
                // Fullscreen experiences not opened internally are registered with the session first
                if (type != null && type == fullscreenValue && mode != "internal") {
                    DebugLogger.debugLog("opening", "its not internal")
                    AppComponentManager().addAppComponentToSession(
                        sessionComponents,
                        mode,
                        widgetId.toString(),
                        taskDetails.toString()
                    )
                    // Pauses 500 ms only after registering; internal and non-fullscreen launches
                    // start immediately.
                    delay(500)
                }
                // Runs in a new IO scope, so run() returns before the launcher finishes and its
                // exceptions never reach this catch.
                CoroutineScope(Dispatchers.IO).launch {
                    ExperienceLauncher(
                        helper,
                        userDetails,
                        widgetId,
                        experienceId,
                        mode,
                        params,
                        sessionComponents,
                        detailsRef,
                        arrayRef,
                        headersRef,
                        fragmentManagerRef,
                        fragmentRef,
                        rootRef,
                        jsonArray,
                        taskDetails
                    ).run()
                }
            } catch (e: Exception) {
                // Failures before the launch are only logged; the caller never sees them.
                DebugLogger.errorLog(
                    "Error",
                    e.toString(),
                    e
                )
            }
        }
    }
}
