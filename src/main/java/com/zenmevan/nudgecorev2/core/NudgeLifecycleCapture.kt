/*
 * Follows the host app's activities and turns them into SDK state and events. As lifecycle
 * callbacks, it keeps NudgeSessionData.context on the latest created, started or resumed activity.
 * It counts live activities so the first creation runs Nudge.initialize and the last destruction
 * logs a close, and it attaches the screenshot button when that is enabled. While an activity is
 * resumed it listens for local broadcasts and forwards story events to NudgeGlobalCallbackManager
 * as STORY callbacks. It also listens on that manager, and for screenshot actions either sends a
 * saved screenshot file or schedules a fresh capture on the remembered activity. Constructing one
 * sets configData.capturingLifecycle, which NudgeCore checks before registering another.
 */
package com.zenmevan.nudgecorev2.core

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.repository.ScreenshotHelper
import com.zenmevan.nudgecorev2.utility.debugLog
import com.zenmevan.nudgecorev2.utility.errorLog
import com.zenmevan.nudgecorev2.utility.infoLog
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * apiKey and debugMode are nullable here, and onAppOpened does nothing unless both are set. The
 * fonts and colors are only handed on to Nudge.initialize.
 */
internal open class NudgeLifecycleCapture(private val applicationContext: Context, private val apiKey: String?, private val debugMode: Boolean?, private val getDeviceInfo:Boolean, private val getLifecycleInfo:Boolean, private val typeface: HashMap<String, Typeface>?, private val themeColors: HashMap<String, String>?) :
    Application.ActivityLifecycleCallbacks, NudgeGlobalCallback {

    /**
     * Incremented in onActivityCreated and decremented in onActivityDestroyed, so it counts live
     * activities rather than started ones. If one activity is destroyed before the next is
     * created, the count goes to 0 then back to 1, firing onAppClosed then onAppOpened, unless
     * the destroyed activity was being recreated for a configuration change.
     */
    private val activityStartCount = AtomicInteger(0) // Track active activities
    /**
     * Written on each destroy and reset after each create, so it only suppresses the open check of
     * the one creation that follows a configuration-change destroy.
     */
    private var isChangingConfiguration = false // Last destroyed activity is being recreated
    /**
     * Set on create and cleared only when that same activity is destroyed. It therefore holds the
     * most recently created live activity, or null once that one is gone, even while older
     * activities remain; screenshot events need it.
     */
    private var currentActivity: Activity? = null // Store reference to the current activity

    /**
     * Every instance registers itself with NudgeGlobalCallbackManager, and this class does not
     * unregister it.
     */
    init {
        // Set the application context in the SessionData object.
        NudgeSessionData.applicationContext = applicationContext.applicationContext
        // NudgeCore reads this flag to decide whether to register another capture or to call
        // Nudge.initialize directly.
        configData.capturingLifecycle = true
        debugLog("NLC", "application onCreate")
        // Register global callback listener
        NudgeGlobalCallbackManager.registerListener(this)
    }

    // Called when the app is closed
    private fun onAppClosed(activity: Activity) {
        debugLog("testing", "app close")
        // The font lookup is wrapped so that an exception is logged with its Sentinel category
        // instead of escaping the lifecycle callback.
        try {
            infoLog("LIFECYCLE", "App Has Been Closed ${FontRepository.getInstance()?.fontName}")
        } catch (exception: Exception) {
            errorLog(
                "APP CLOSED",
                "Error: ${exception.message}",
                exception,
                category = SentinelCategory.ApiValidation,
                subCategory = SentinelSubCategory.TRACK
            )
        }
    }

    // Called when the app is opened
    private fun onAppOpened(activity: Activity) {
        debugLog("testing", "nudgev2 initialise in app open")
        // Both values come from the constructor; if either is null, the app-open event neither
        // initializes the SDK nor logs.
        if (apiKey != null && debugMode != null) {
            Nudge.initialize(apiKey,debugMode ,getDeviceInfo = getDeviceInfo,getLifecycleInfo = getLifecycleInfo,typeface,themeColors)
            infoLog(
                "LIFECYCLE",
                "App Has Been Opened ${FontRepository.getInstance()?.fontName}"
            )
        }
    }

    // Lifecycle Callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
        debugLog("NLC Skipped", "activity onCreate")

        // Update the current context for every new or existing activity that is created.
        captureContext(activity)

        // Example: the first activity takes the count from 0 to 1 with the flag false, so
        // onAppOpened runs. On rotation, destroy sets the flag true and drops the count to 0
        // without calling onAppClosed. The recreated activity then brings the count back to 1, and
        // the flag skips onAppOpened.
        if (activityStartCount.incrementAndGet() == 1 && !isChangingConfiguration) {
            // Call the method when the first activity starts
            onAppOpened(activity)
        }
        isChangingConfiguration = false

        // Screenshot FAB
        if (NudgeSessionData.enableScreenshot) {
            debugLog("ScreenShotMode", "called")
            ScreenshotHelper.attachFab(activity)
        }
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (activity == currentActivity) {
            currentActivity = null  // Clear reference
        }
        // Read before the decrement check so that a configuration-change destroy is not treated as
        // the app closing.
        isChangingConfiguration = activity.isChangingConfigurations
        if (activityStartCount.decrementAndGet() == 0 && !isChangingConfiguration) {
            // Call the method when the last activity is destroyed
            onAppClosed(activity)
        }
    }

    /**
     * One receiver object is shared by all activities. LocalBroadcastManager.getInstance returns a
     * process-wide manager, so the receiver is registered on each resume and removed on each
     * pause, and receives only while an activity is resumed.
     */
    val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type extra defaults to -1 and, like any value other than 0, is ignored.
            val type = intent.getIntExtra("type", -1)
            if (type==0){
                try {
                    val storyJsonObject = intent.getStringExtra("storyJsonObject")
                    // A missing extra throws at the !!, and text that is not a JSON object throws
                    // from the parser; both reach the catch below and are only logged.
                    val storyObject = JSONObject(storyJsonObject!!)
                    val storyArrayPosition=intent.getIntExtra("storyArrayPosition",0)
                    val data=HashMap<String, Any>()
                    // The object is serialized back to a string, so listeners get validated JSON
                    // text rather than a JSONObject, along with the position, which defaults to 0.
                    data["storyJsonObject"] = storyObject.toString()
                    data["storyArrayPosition"] = storyArrayPosition
                    NudgeGlobalCallbackManager.dispatchEvent(
                        NudgeInternalCallback("STORY",data)
                    )
                } catch (exception:Exception) {
                    // Enum constants in a string template print their names, NLC and SBR, rather
                    // than their value strings.
                    errorLog(
                        "story broadcast receiver",
                        "${NudgeLoggerEnum.NLC} ${NudgeLoggerEnum.SBR}: ${exception.message}",
                        exception,
                        SentinelCategory.ApiValidation,
                        SentinelSubCategory.TRACK
                    )
                }
            }
        }
    }
    override fun onActivityPaused(activity: Activity) {
        debugLog("NLC", "activity onPause")
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver)
    }
    override fun onActivityResumed(activity: Activity) {
        debugLog("NLC", "activity onResume")
        captureContext(activity)
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, IntentFilter("Nudge-Broadcast-Listener"))
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
    override fun onActivityStarted(activity: Activity) {
        // When an activity becomes visible, update the current context.
        captureContext(activity)
        debugLog("NLC", "activity onStart")
    }
    override fun onActivityStopped(activity: Activity) {
        debugLog("NLC", "activity onStop")
    }
    // Helper method to update NudgeSessionData.context
    private fun captureContext(activity: Activity) {
        NudgeSessionData.context = activity
        debugLog("Lifecycle Skipped", "Current Context: ${activity.localClassName}")
    }
    override fun onEvent(event: NudgeCallback) {
        when (event) {
            is NudgeInternalCallback -> {
                // Only these two actions are handled; any other action, and any callback type
                // other than NudgeInternalCallback, is ignored.
                if (event.action == "5_TO_1"|| event.action=="3_TO_1") {
                    debugLog("SS_CLBK", "data: ${event.data}")
                    // Events without a components HashMap return silently; the cast does not check
                    // the map's key and value types.
                    val components = event.data?.get("components") as? HashMap<String, Any?> ?: return
                    val props = components["props"]

                    debugLog("SS_CLBK", props.toString())

                    // Without a remembered activity the event is dropped, because both branches
                    // below need its window or the activity itself.
                    val activity = currentActivity ?: return

                    if (props != null) {
                        debugLog("SS_CLBK", props.toString())
                        val screenshotPath = event.data?.get("screenshot_path") as? String
                        // as? yields null when a dimension was sent as another number type, such
                        // as Long or Double, and that null is passed on.
                        val screenshotHeight = event.data?.get("ss_height") as? Int
                        val screenshotWidth = event.data?.get("ss_width") as? Int
                        val caption = ""
                        debugLog("SS_CLBK", "screenshotPath: ${screenshotPath}")
                        debugLog("SS_CLBK", "screenshotHeight: ${screenshotHeight}")
                        debugLog("SS_CLBK", "screenshotWidth: ${screenshotWidth}")

                        // View details come from the live window, even when the image itself is
                        // read from a saved file.
                        val decor = activity.window.decorView.rootView
                        val details = ScreenshotHelper.collectViewDetails(activity, decor)

                        if (!screenshotPath.isNullOrEmpty()) {
                            // file:// paths are parsed as URIs, plain paths are wrapped in a File.
                            val contentUri = if (screenshotPath.startsWith("file://")) {
                                Uri.parse(screenshotPath)
                            } else {
                                Uri.fromFile(File(screenshotPath))
                            }
                            debugLog("SS_CLBK", "Content URI: ${contentUri}")

                            // Both URI forms end up as a local file path, which is checked for
                            // existence before reading.
                            val file = File(contentUri.path ?: "")
                            if (file.exists()) {
                                try {
                                    // Open stream
                                    val stream = FileInputStream(file)
                                    // decodeStream returns null rather than throwing when the file
                                    // is not a readable image, which the null check below handles.
                                    // An IOException from opening the file is caught.
                                    val bitmap = BitmapFactory.decodeStream(stream)
                                    stream.close()

                                    if (bitmap != null) {
                                        // Pass the parsed URI to the helper.
                                        ScreenshotHelper.sendScreenshotPage(
                                            contentUri,
                                            bitmap,
                                            details,
                                            activity,
                                            caption,
                                            props,
                                            screenshotHeight,
                                            screenshotWidth
                                        )
                                    } else {
                                        debugLog("SS_CLBK", "Error decoding bitmap from stream")
                                    }
                                } catch (e: IOException) {
                                    errorLog(
                                        "SS_CLBK",
                                        "Error decoding bitmap: ${e.message}",
                                        e,
                                        SentinelCategory.ApiValidation,
                                        SentinelSubCategory.TRACK
                                    )
                                }
                            } else {
                                debugLog("SS_CLBK", "File does not exist at path: ${contentUri.path}")
                            }
                        } else {
                            debugLog("screenshotPath", "no screenshot path sent")
                            // With no path, a capture is scheduled on the current activity using
                            // the screenshot button held by ScreenshotHelper.
                            val fab = ScreenshotHelper.fab
                            ScreenshotHelper.scheduleCaptureWithData(activity, fab, props)
                        }

                    }
                }
            }
        }
    }
}
