package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.DebugLogger

/**
 * Locks the activity to portrait for its lifetime and, on platformEnum ANDROID, pads its top edge below
 * the status bar.
 */
internal class NudgeEmptyFragment : Fragment() {

    private var savedOrientation: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Save the current orientation so we can restore it on destroy.
        savedOrientation = activity?.requestedOrientation
        // Lock to portrait while this fragment is alive.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DebugLogger.debugLog("NUDGE SCREEN", "onCreateView called")
        return inflater.inflate(R.layout.fragment_nudge_empty, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DebugLogger.debugLog("NUDGE SCREEN", "onDestroyView called")
        // Restore the previous orientation.
        savedOrientation?.let { orientation ->
            activity?.requestedOrientation = orientation
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLogger.debugLog("NUDGE SCREEN", "onViewCreated called")
        // Lock to portrait again when the view is recreated from the back stack.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The listener runs on every inset change. It sets left, right and bottom padding to 0 and
        // returns the insets unconsumed, so child views still receive them.
        if (NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                v.setPadding(0, topInset, 0, 0)
                insets
            }
        }
    }
}
