/*
 * Shows a fragment inside a full-window, frameless dialog with a coloured overlay, and reports how
 * the dialog closed. A fragment passed to newInstance is held until onViewCreated finds the
 * container, then swapped in through the child fragment manager. setTaskAndRootDetails supplies
 * the campaign JSON that drives the overlay, an optional auto-dismiss timer and the closing
 * events. The way the dialog closes decides what onDestroy reports: dismissWithId records a widget
 * id, while setInternalCloseAndDismiss and a DISMISS_BOTTOMSHEET event suppress the dismiss and
 * survey events. Every destroy sends GLOBAL_CONTAINER_DISMISSED and unregisters the listener that
 * onCreateView registered.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zenmevan.nudgecorev2.R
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Modal counterpart of NudgeBottomDialogFragment: a centred dialog showing one target fragment in
 * its container, listening for global callbacks while its view exists.
 */
class ExperienceResult : DialogFragment(), NudgeGlobalCallback {
    private var widgetId: String? = null
    var internalClose = false
    private var dismissRequested = false
    private var taskDetails: JSONObject? = null
    private var rootDetails: JSONObject? = null
    private var container: FrameLayout? = null
    /**
     * Read from the companion while the instance is constructed, so it holds what newInstance
     * stored just before; later changes go through showInContainer.
     */
    private var content: Fragment? = pendingFragment
    /**
     * Captured at construction from the companion's sessionTag and passed to
     * trackExperienceDismiss when the user closes the modal.
     */
    private val sessionKey = sessionTag

    fun getContainerView(): FrameLayout? = container

    fun setTaskAndRootDetails(rootDetails: JSONObject?, taskDetails: JSONObject) {
        this.rootDetails = rootDetails
        this.taskDetails = taskDetails
        // Applied here and again in onStart. The dialog's window may not exist yet, and onStart
        // resets the window background to transparent.
        applyOverlay()
        // viewLifecycleOwner throws IllegalStateException when the fragment has no view, so a call
        // made before onCreateView only logs and starts no timer.
        try {
            // Auto-dismiss after props.duration seconds; cancelled with the view.
            viewLifecycleOwner.lifecycleScope.launch {
                // A missing props object or duration ends the coroutine without dismissing; a
                // duration of 5 waits 5000 ms.
                val duration = rootDetails?.let { getJsonObject("props", it) }?.let { getInt("duration", it) } ?: return@launch
                delay(duration * 1000L)
                dismissModal(this@ExperienceResult)
            }
        } catch (e: IllegalStateException) {
            DebugLogger.errorLog("ExperienceResult", "Cannot launch coroutine: ${e.localizedMessage}", e)
        }
    }

    /** Overlay colour and opacity (percent) from the root's props, white at 1% without them. */
    private fun applyOverlay() {
        val props = rootDetails?.let { getJsonObject("props", it) }
        // The prefix is stripped and then re-added, so "FF0000" and "#FF0000" both parse as
        // "#FF0000".
        val color = ColorParser.parseColor("#" + (props?.let { getString("overlayColor", it) } ?: "#FFFFFF").removePrefix("#"))
        // Opacity is a percent, clamped to 1..100 and scaled to 0..255: 50 gives 127 and 100 gives
        // 255. A missing value counts as 0, clamps to 1 and gives alpha 2.
        val alpha = ((props?.let { getInt("overlayOpacity", it) } ?: 0).coerceIn(1, 100) / 100.0 * 255).toInt()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(ColorUtils.setAlphaComponent(color, alpha)))
    }

    fun showInContainer(fragment: Fragment?) {
        content = fragment
        // Before onViewCreated there is no container, so the fragment is only stored, and
        // onViewCreated shows it.
        val view = container ?: return
        if (fragment != null) {
            try {
                // replace leaves a single child fragment in the container; on failure the error is
                // logged and the previous content stays.
                childFragmentManager.beginTransaction().replace(view.id, fragment).commit()
            } catch (e: Exception) {
                DebugLogger.errorLog("ExperienceResult", "Error updating target fragment: ${e.localizedMessage}", e)
            }
        }
    }

    fun dismissWithId(id: String?) {
        // Stored before dismissing so that onDestroy puts it both in the internal dismiss info and
        // in the tracked dismiss.
        widgetId = id
        dialog?.dismiss()
    }

    fun setInternalCloseAndDismiss(value: Boolean) {
        // With true, onDestroy skips the user-dismiss and survey events and marks the info as
        // internalClose.
        internalClose = value
        dialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reset for each new view, before registering the listener whose DISMISS_BOTTOMSHEET
        // handling sets it.
        dismissRequested = false
        // Unregistered only in onDestroy, so the modal hears events from view creation until it is
        // destroyed.
        NudgeGlobalCallbackManager.registerListener(this)
        return inflater.inflate(R.layout.nudge_modal_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.modal_dialog_fragment_container)
        showInContainer(content)
    }

    override fun onStart() {
        super.onStart()
        NudgeFragmentManager2.isFullScreenShowing()
        dialog?.window?.apply {
            // Full window with no system dim, so the overlay colour is the only shading behind the
            // content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setDimAmount(0f)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Must follow the transparent background above, which would otherwise replace the overlay
        // applied in setTaskAndRootDetails.
        if (rootDetails != null) applyOverlay()
    }

    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback && event.action == "DISMISS_BOTTOMSHEET") {
            // Set first, so onDestroy reports neither a user dismiss nor a survey submit. Released and
            // removed before work queued after this event, as the bottom sheet is.
            dismissRequested = true
            dismissAllowingStateLoss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Both onDismiss and onDestroy clear the modal instance, so it is released on either path.
        NudgeFragmentManager2.FragmentReset.clearModalInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        NudgeFragmentManager2.FragmentReset.clearModalInstance()
        val info = HashMap<String, Any>()
        widgetId?.let { info["widgetId"] = it }
        if (internalClose) info["internalClose"] = true
        val task = taskDetails
        val root = rootDetails
        // Only a close by the user reports dismiss and submit. Both details must be set, and
        // neither an internal close nor a DISMISS_BOTTOMSHEET request may have happened.
        if (task != null && root != null && !internalClose && !dismissRequested) {
            val map = HashMap<String, Any>()
            map["CAMPAIGN_ID"] = getString("id", task).toString()
            map["CAMPAIGN_NAME"] = getJsonObject("vars", task)?.let { getString("s_title", it) }.toString()
            map["DISPLAY_TYPE"] = "MODAL"
            // The same map is then extended with the session's survey counters and responses, so
            // the submit event also carries the campaign id, name and display type.
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, map))
            map["TOTAL_QUESTIONS"] = NudgeSessionData.totalQuestions
            map["SKIPED_QUESTIONS"] = NudgeSessionData.skippedQuestions
            map["ANSWERED_QUESTIONS"] = NudgeSessionData.answeredQuestions
            // Missing responses are sent as an empty map.
            map["RESPONSES"] = NudgeSessionData.survey_responses ?: HashMap<String, Any>()
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_SURVEY_SUBMIT.name, map))
            ExperienceTracker.trackExperienceDismiss(root.toString(), task.toString(), widgetId, sessionKey)
        }
        // Sent on every destroy, whatever the close reason.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("GLOBAL_CONTAINER_DISMISSED", info))
        NudgeGlobalCallbackManager.unregisterListener(this)
        NudgeFragmentManager2.isFullScreenShowing()
    }

    companion object Factory {
        /** Handed to the next instance created; newInstance overwrites them. */
        private var pendingFragment: Fragment? = null
        private var sessionTag: String? = null

        fun newInstance(fragmentToShow: Fragment?, tag: String?): ExperienceResult {
            pendingFragment = fragmentToShow
            sessionTag = tag
            // Only pendingFragment is cleared after construction; sessionTag stays until the next
            // newInstance.
            return ExperienceResult().also { pendingFragment = null }
        }

        /**
         * Used by the duration timer. It is an internal close, so the dismiss and survey events
         * are suppressed.
         */
        @JvmStatic
        fun dismissModal(d: ExperienceResult) = d.setInternalCloseAndDismiss(true)

        /** A ROOT click: the modal closes with no widget id recorded. */
        @JvmStatic
        fun onRootSelected(d: ExperienceResult) = d.dismissWithId(null)
    }
}
