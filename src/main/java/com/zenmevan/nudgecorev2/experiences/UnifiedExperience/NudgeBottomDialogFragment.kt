/*
 * Hosts another fragment inside a full-screen, fully expanded bottom sheet dialog, and reports the
 * dismissal when the sheet is destroyed. The companion object holds state that all instances
 * share: the container view, the fragment to show and a session tag. newInstance and
 * showInContainer store that state, and onViewCreated and addFragmentToContainer read it.
 * setTaskAndRootDetails reads the "props" object of the root JSON to set the overlay colour and an
 * optional auto-dismiss timer. While its view exists, the sheet listens on
 * NudgeGlobalCallbackManager for DISMISS_BOTTOMSHEET. In onDestroy it dispatches dismiss and
 * survey-submit events only for a close that was neither internal nor requested by that event, and
 * then always dispatches GLOBAL_CONTAINER_DISMISSED.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NudgeBottomDialogFragment : BottomSheetDialogFragment(), NudgeGlobalCallback {
    /**
     * Set by setWidgetId and sent as "widgetId" in the GLOBAL_CONTAINER_DISMISSED info and to
     * trackExperienceDismiss.
     */
    private var widgetId: String? = null
    /**
     * When true, onDestroy skips the user-dismiss and survey-submit reporting and adds
     * internalClose=true to the info map.
     */
    var internalClose = false
    private var taskDetails: JSONObject? = null
    private var rootDetails : JSONObject? = null
    /**
     * Starts transparent and is replaced once setTaskAndRootDetails computes a colour, so onStart
     * can reapply it after the window exists.
     */
    private var overlayBackgroundColor: Int = Color.TRANSPARENT

    /**
     * Both JSON objects must be set before onDestroy, or the dismiss reporting and the listener
     * removal inside its null check are skipped.
     */
    fun setTaskAndRootDetails(rootDetails: JSONObject?, taskDetails: JSONObject){
        DebugLogger.debugLog("NudgeBottomDialogFragment", "setTaskAndRootDetails called $rootDetails")
        this.rootDetails = rootDetails
        this.taskDetails = taskDetails
        // Runs on the main thread. If the dialog has not been created yet, window is null and the
        // overlay colour is applied later in onStart.
        CoroutineScope(Dispatchers.Main).launch {
            val window = dialog?.window
            // Values come from the "props" object of the root details; if it is missing, the
            // defaults below apply.
            val props = this@NudgeBottomDialogFragment.rootDetails?.let { getJsonObject("props", it) }
            val overlayColor = props?.let { getString("overlayColor", it) } ?: "#FFFFFF"
            val overlayOpacity = props?.let { getInt("overlayOpacity", it) } ?: 0
            val color = toColorWithOpacity(overlayColor, opacity = overlayOpacity)
            overlayBackgroundColor = color

            window?.setBackgroundDrawable(ColorDrawable(color))
        }


        // viewLifecycleOwner throws IllegalStateException when no view exists yet or the view has
        // already been destroyed; in that case no auto-dismiss is scheduled.
        try {
            // Auto-dismiss after the configured duration (in seconds)
            viewLifecycleOwner.lifecycleScope.launch {
                val props = this@NudgeBottomDialogFragment.rootDetails?.let { getJsonObject("props", it) }
                // With no "duration" in props the coroutine ends here and the sheet stays until
                // closed some other way.
                val duration = props?.let { getInt("duration", it) } ?: return@launch

                // Seconds to milliseconds, e.g. duration 5 waits 5000 ms. The wait is cancelled if
                // the view is destroyed first.
                delay(duration * 1000L)
                withContext(Dispatchers.Main) {
                    // An internal dismiss, so onDestroy does not report it as a user dismiss.
                    dismissInternally(this@NudgeBottomDialogFragment)
                }

            }
        } catch (e: IllegalStateException) {
            DebugLogger.errorLog("Nudge", "Cannot launch coroutine: ${e.localizedMessage}", e)
        }
    }
    override fun onDestroyView() {
        // The container is shared through the companion, so it is cleared only if it is this
        // instance's own view.
        if (view?.findViewById<FrameLayout>(R.id.bottom_dialog_fragment_container) === containerLayout) {
            containerLayout = null
        }
        // Clears the shared target only when it is a child of this sheet, so a fragment meant for
        // another sheet is kept.
        if (Companion.targetFragment?.parentFragment === this) {
            Companion.targetFragment = null
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        NudgeFragmentManager2.FragmentReset.clearBottomSheetInstance()
        DebugLogger.debugLog("SubmitClose", "Called1")
        val info = HashMap<String, Any>()
        if (widgetId != null) {
            DebugLogger.debugLog("SurveyDebug", "Widget ID: $widgetId");
            info["widgetId"] = widgetId ?: ""
        }
        if(internalClose) {
            info["internalClose"] = true
        }
        DebugLogger.debugLog("SubmitClose", "TaskDetails: $taskDetails")
        DebugLogger.debugLog("SubmitClose", "RootDetails: $rootDetails")

        if (taskDetails != null && rootDetails != null) {
            val id = widgetId
            if(!internalClose){
                DebugLogger.debugLog("SurveyDebug", "widget id: $id")
                DebugLogger.debugLog("SubmitClose", "Calle2")
                if(!dismissRequested) {
                    val map = HashMap<String, Any>()
                    // Kotlin's toString on a null value gives the text "null", so a missing id or
                    // title is sent as that text.
                    map["CAMPAIGN_ID"] = taskDetails?.let { getString("id", it) }.toString()
                    map["CAMPAIGN_NAME"] = taskDetails?.let { getJsonObject("vars", it)?.let { it1 ->
                        getString("s_title",
                            it1)
                    } }.toString()
                    map["DISPLAY_TYPE"] = "BOTTOMSHEET"
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, map))
                    // The same map, already dispatched as the dismiss event, gets the survey
                    // counts and responses added and is sent again as the submit event.
                    val sessionData = NudgeSessionData
                    map["TOTAL_QUESTIONS"] = sessionData.totalQuestions
                    map["SKIPED_QUESTIONS"] = sessionData.skippedQuestions
                    map["ANSWERED_QUESTIONS"] = sessionData.answeredQuestions
                    map["RESPONSES"] = sessionData.survey_responses ?: HashMap<String, Any>()
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_SURVEY_SUBMIT.name, map))
                    ExperienceTracker.trackExperienceDismiss(rootDetails.toString(), taskDetails.toString(), id, sessionTag)
                }
            }

            NudgeGlobalCallbackManager.unregisterListener(this)
        }
        // Sent on every destroy, including internal and requested closes.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("GLOBAL_CONTAINER_DISMISSED", info))
        NudgeGlobalCallbackManager.unregisterListener(this)
        DebugLogger.debugLog("NudgeBottomDialogFragment", "onDestroy called")
        NudgeFragmentManager2()
        NudgeFragmentManager2.isFullScreenShowing()
    }

    companion object {

        /**
         * Shared by all instances: set in onViewCreated, read by getContainer, containerView and
         * showInContainer.
         */
        private var containerLayout: FrameLayout? = null
        private var targetFragment: Fragment? = null
        private var sessionTag: String? = null

        fun getContainer(): FrameLayout? = containerLayout

        /**
         * Stores the fragment and tag in shared state before construction; onViewCreated of the
         * shown sheet later adds that fragment.
         */
        fun newInstance(fragmentToShow: Fragment?, tag: String?): NudgeBottomDialogFragment {
            sessionTag = tag
            targetFragment = fragmentToShow
            return NudgeBottomDialogFragment()
        }

        fun newInstanceFor(
            fragmentToShow: Fragment?,
            fragmentManager: FragmentManager?
        ): NudgeBottomDialogFragment {
            return newInstance(fragmentToShow, null)
        }

        /**
         * Replaces whatever sits in the shared container with fragmentToAdd, using the given
         * manager. If no container exists, the failure is logged to Sentinel instead.
         */
        fun addFragmentToContainer(
            fragmentToAdd: Fragment,
            fragmentManager: FragmentManager
        ) {
            DebugLogger.debugLog("NudgeBottomDialo gFragment", "Attempting to add fragment to container")

            getContainer()?.let { container ->
                val containerId = container.id
                DebugLogger.debugLog("NudgeBottomDialogFragment", "Container ID: $containerId")

                fragmentManager.beginTransaction()
                    .replace(containerId, fragmentToAdd)
                    .commit()

            } ?: DebugLogger.logWithSentinel(
                "NudgeBottomDialogFragment",
                "Container view is null",
                SentinelCategory.UnhandledError,
                SentinelSubCategory.UNHANDLED,
            )
        }

        @JvmStatic
        fun dismissInternally(d: NudgeBottomDialogFragment) {
            // Marks the close as internal before dismissing, so onDestroy skips the user-dismiss
            // events.
            d.setInternalCloseAndDismiss(true)
        }

        @JvmStatic
        fun clearWidgetId(d: NudgeBottomDialogFragment) {
            // Setting the id also dismisses the dialog, so this closes the sheet.
            d.setWidgetId(null)
        }


        @JvmStatic
        fun getRootDetails(d: NudgeBottomDialogFragment): JSONObject?{
            return d.rootDetails
        }

        @JvmStatic
        fun applyTransparentBackground(dialog: BottomSheetDialog, dialogInterface: DialogInterface) {
            // Returns without change if the Material sheet view is not present yet.
            val sheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            ) ?: return
            // Clears the sheet's own background so the hosted fragment and the window overlay
            // colour show through.
            sheet.background = ColorDrawable(Color.TRANSPARENT)
        }
    }

    fun showInContainer(fragment: Fragment?) {
        // The target is stored even when there is no container yet, so onViewCreated can still add
        // it later.
        Companion.targetFragment = fragment
        val container = containerLayout
        if (container != null && fragment != null) {
            try {
                // Errors from the transaction are logged and not thrown.
                childFragmentManager.beginTransaction()
                    .replace(container.id, fragment)
                    .commit()
            } catch (e: Exception) {
                val error = "Error updating target fragment: ${e.localizedMessage}"
                DebugLogger.errorLog( "NudgeBottomDialogFragment", error, e)
            }
        }
    }

    fun toColorWithOpacity(hexColor: String, opacity: Int): Int {
        // Accepts the colour with or without a leading '#', e.g. "FF0000" and "#FF0000" both parse
        // as "#FF0000".
        val color = ColorParser.parseColor("#${hexColor.removePrefix("#")}")
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Opacity is a percentage clamped to 1..100, e.g. 50 gives 127 (127.5 truncated), 0 gives
        // 2 and 150 gives 255.
        val alpha = (opacity.coerceIn(1, 100) / 100.0 * 255).toInt()
        return Color.argb(alpha, red, green, blue)
    }



    fun setWidgetId(id: String?) {
        // The id is recorded before dismissing so onDestroy can include it.
        widgetId = id
        dialog?.dismiss()
    }

    fun setInternalCloseAndDismiss(value: Boolean) {
        internalClose = value
        dialog?.dismiss()
    }

    val containerView: FrameLayout?
        get() = containerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.debugLog("NudgeBottomDialogFragment", "onCreate called")
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment creates a BottomSheetDialog, which this cast relies on. The
        // show listener runs once the sheet view exists.
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { applyTransparentBackground(this, it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reset for each new view so an earlier DISMISS_BOTTOMSHEET does not suppress reporting.
        dismissRequested = false
        // Registering here lets onEvent receive DISMISS_BOTTOMSHEET; onDestroy unregisters.
        NudgeGlobalCallbackManager.registerListener(this)
        DebugLogger.debugLog("NudgeBottomDialogFragment", "onCreateView called")
        return inflater.inflate(R.layout.nudge_bottom_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        NudgeFragmentManager2.FragmentReset.clearBottomSheetInstance();

    }

    private var dismissRequested = false;
    override fun onEvent(event: NudgeCallback) {
        // Every other event and action is ignored.
        if (event is NudgeInternalCallback && event.action == "DISMISS_BOTTOMSHEET") {
            DebugLogger.debugLog("choice", "Dismiss")
            // Set before dismissing, so onDestroy does not report a user dismiss or a survey
            // submit. The sheet is released and removed before work queued after this event, such
            // as the root that SKIPPED_ROOT shows next.
            dismissRequested = true
            // Unlike dismiss, this call does not throw after the activity has saved its state.
            dismissAllowingStateLoss()

        }
    }

    override fun onStart() {
        super.onStart()
        NudgeFragmentManager2()
        NudgeFragmentManager2.isFullScreenShowing()
        // No dim behind the sheet, window fills the screen
        dialog?.window?.apply {
            attributes.dimAmount = 0f
            attributes.width  = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            setAttributes(attributes)
        }

        // Always open fully expanded
        val sheet = dialog?.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )
        BottomSheetBehavior.from(sheet!!).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed, dragging the sheet down hides it instead of stopping at the
            // collapsed height.
            skipCollapsed = true
        }

        DebugLogger.debugLog("NudgeBottomDialogFragment", "onStart called here1")

        // Replace the white background drawable with the overlay colour (transparent by default)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(overlayBackgroundColor))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLogger.debugLog("NudgeBottomDialogFragment", "onViewCreated called")

        // Publishes this view's container to the shared companion state for addFragmentToContainer
        // and showInContainer.
        containerLayout = view.findViewById(R.id.bottom_dialog_fragment_container)
        DebugLogger.debugLog("NudgeBottomDialogFragment", "Container view initialized")
        val sessionContext = NudgeSessionData.context
        // The sheet is found by the tag "NudgeBottomSheetFragment" in the session activity. If the
        // context is not a FragmentActivity, or the sheet was shown under another tag, no fragment
        // is added.
        val currentFragment = (sessionContext as? FragmentActivity)
            ?.supportFragmentManager
            ?.findFragmentByTag("NudgeBottomSheetFragment") as? NudgeBottomDialogFragment

        // The shared target fragment goes into the child manager of the sheet found by tag, so it
        // is placed inside the sheet's own container.
        currentFragment?.let { fragment ->
            Companion.targetFragment?.let { target ->
                addFragmentToContainer(
                    fragmentToAdd = target,
                    fragmentManager = fragment.childFragmentManager
                )

            }
        }

    }
}
