/*
 * Shows a full-screen overlay fragment that hosts another fragment in its container, blocks
 * touches to the views below, intercepts back presses and can close itself after a delay read from
 * the root task. A caller gets an instance from newInstance, which records the child fragment,
 * root id and experience key in companion state. The caller adds the instance under the tag
 * NudgeFullScreenFragment and calls setTaskAndRootDetails while its view exists. onViewCreated
 * publishes the container, announces FULL_PAGE_OPENED and places the child. Closing goes through
 * handleBackStack or a DISMISS_BOTTOMSHEET event, and onPause reports the close once the fragment
 * is being removed.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.databinding.NudgeFullScreenBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.SystemBarColors
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Listens on the global callback manager from onCreate until onPause sees it closing or onDestroy
 * runs. Per-instance flags record how the close happened, so onPause can tell a user dismissal
 * from an internal one.
 */
class NudgeFullScreenFragment : Fragment(), NudgeGlobalCallback {
    /**
     * Set only by the auto-dismiss timer; onPause then marks the close event with internalClose
     * and skips the dismiss report and tracking.
     */
    private var internalClose = false
    /**
     * Both tasks are set together by setTaskAndRootDetails, and onPause reports a dismissal only
     * when both are non-null.
     */
    private var campaignTask: JSONObject? = null
    private var rootTask: JSONObject? = null
    /**
     * Assigned by handleBackStack from its argument, so the timer and a back press leave it null.
     * onPause adds widgetId and rootId to the close event only when it is non-null.
     */
    var widgetId: String? = null
    private lateinit var binding: NudgeFullScreenBinding
    /**
     * Set when a DISMISS_BOTTOMSHEET event closes the overlay, which suppresses the dismiss report
     * in onPause. It is reset in onCreateView, so a new view starts unflagged.
     */
    private var dismissedByEvent = false
    /**
     * Stores the tasks, then starts the timer on the view's lifecycle scope, so it must be called
     * between onCreateView and onDestroyView. Outside that window viewLifecycleOwner throws and
     * the outer catch logs it: the tasks stay stored, but no timer runs.
     */
    fun setTaskAndRootDetails(root: JSONObject?, task: JSONObject) {
        try {
            this.rootTask = root
            this.campaignTask = task

            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The duration sits under props in the root task and counts seconds. A missing
                    // root, props object or duration leaves it null, and then no timer is set.
                    val duration = rootTask?.let { getJsonObject("props", it) }?.let { getInt("duration", it) }
                    DebugLogger.debugLog(TAG, duration.toString())

                    // Auto-dismiss after the configured number of seconds
                    duration?.let {
                        // Converts seconds to milliseconds: a duration of 5 waits 5000 ms. The
                        // delay is cancelled with the view's lifecycle scope, so a view destroyed
                        // first never triggers this close.
                        val delayMs = it * 1000L
                        delay(delayMs)

                        withContext(Dispatchers.Main) {
                            DebugLogger.debugLog(TAG, "dismissing")

                            // Set before the pop starts removal, so that onPause sees the close as
                            // internal and does not report it as a user dismissal.
                            internalClose = true
                            handleBackStack(null, false)
                        }
                    }
                } catch (e: Exception) {
                    val message = ExceptionFormatter.formatException(
                        e,
                        StringBuilder("Error in setTaskAndRootDetails: ")
                    )
                    val category = SentinelCategory.ApiValidation
                    val subCategory = SentinelSubCategory.TRACK
                    DebugLogger.errorLog(TAG, message, e)
                }
            }
        } catch (e: Exception) {
            val message = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in setTaskAndRootDetails: ")
            )
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog(TAG, message, e)
        }
    }
    /**
     * binding exists only after onCreateView. An earlier call throws on the uninitialized
     * property, and the error is only logged.
     */
    fun hideShimmer() {
        try {
            binding.shimmerLayout.visibility = View.GONE
        } catch (e: Exception) {
            val message = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in hideShimmer: ")
            )
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog(TAG, message, e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.debugLog("NUDGE SCREEN","ON CREATE CALLED $rootId")
        // Registration happens only here. onPause unregisters only when the fragment is closing,
        // and onDestroy unregisters in every other case.
        NudgeGlobalCallbackManager.registerListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A new view clears an event-dismissal flag left over from an earlier view of the same
        // instance.
        dismissedByEvent = false
        DebugLogger.debugLog("NUDGE SCREEN","ON CREATEVIEW CALLED $rootId")
        // Inflated with the fragment's own layoutInflater and not attached to container, because
        // the fragment manager adds the returned root itself.
        binding = NudgeFullScreenBinding.inflate(layoutInflater)
        // Consume all touches so they do not reach the views underneath
        binding.root.setOnTouchListener { _, _ ->
            true
        }
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering comes before the try, so it still happens when the steps below throw.
        NudgeGlobalCallbackManager.unregisterListener(this)
        try {

            DebugLogger.debugLog("NUDGE SCREEN", "ON DESTROY CALLED $rootId")

            // Resets the decor flags to a stable fullscreen layout. This applies only when
            // platformEnum is FLUTTER, the same case that pads the container in onViewCreated.
            if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal){
                val window = requireActivity().window

                window.decorView.apply {
                    systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }
            }

            NudgeFragmentManager2.isFullScreenShowing()
        } catch (e: Exception) {
            val message = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in onDestroy: ")
            )
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog(TAG, message, e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The companion container is shared, so it is cleared only when it still points at this
        // view's container. An older instance destroyed after a newer one was created leaves the
        // newer container in place.
        if (container === binding.containerLayout) {
            container = null
        }
    }

    override fun onDetach() {
        super.onDetach()
        DebugLogger.debugLog("NUDGE SCREEN","ON DETACH CALLED $rootId")
    }

    override fun onEvent(event: NudgeCallback) {

        if (event is NudgeInternalCallback) {
            // Only internal callbacks with this action are handled, and every other event is
            // ignored.
            if (event.action == "DISMISS_BOTTOMSHEET") {
                try {
                    DebugLogger.debugLog("choice", "Dismiss")
                    val myContext = NudgeSessionData.context
                    if (myContext != null) {
                        // The flag is set before removal, so onPause, which runs during that
                        // removal, skips the dismiss report. It stays set even when no tagged
                        // fragment is found.
                        dismissedByEvent = true
                        // A context that is not a FragmentActivity makes this cast throw, and the
                        // catch logs it.
                        val fragmentManager = (myContext as FragmentActivity).supportFragmentManager
                        val fragment =
                            fragmentManager.findFragmentByTag("NudgeFullScreenFragment")
                        fragment?.let {
                            fragmentManager.beginTransaction().remove(it).commit()
                        }
                    }
                } catch (e: Exception) {
                    val message = ExceptionFormatter.formatException(
                        e,
                        StringBuilder("Error in onEvent DISMISS_BOTTOMSHEET: ")
                    )
                    val category = SentinelCategory.ApiValidation
                    val subCategory = SentinelSubCategory.TRACK
                    DebugLogger.errorLog(TAG, message, e)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // A pause without removal, such as going to the background, does not close the nudge.
            if (!isRemoving && activity?.isFinishing != true) return
            val myContext = NudgeSessionData.context
            // The cast throws if the session context is null or is not a FragmentActivity. The
            // catch then logs the error, and none of the events below are sent.
            val fragmentManager = (myContext as FragmentActivity).supportFragmentManager
            DebugLogger.debugLog("NUDGE SCREEN","ON PAUSE CALLED ${(rootTask?.let { getString("id", it) })}")
            val eventData = hashMapOf<String, Any>()
            // Both ids go in only together with a widget id. A null widgetId gives an event with
            // neither key.
            widgetId?.let {
                eventData["widgetId"] = it
                eventData["rootId"] = rootId
            }
            if (internalClose) {
                eventData["internalClose"] = true
            }
            DebugLogger.debugLog("onDestroy", "called")
            // Without both tasks no dismissal is reported, because the campaign details come from
            // them.
            if (campaignTask != null && rootTask != null) {

                val widgetIdLocal = widgetId
                // Timer closes and event closes are skipped here, so a back press or any other
                // removal counts as a user dismissal.
                if (!internalClose && !dismissedByEvent) {

                    val dismissData = hashMapOf<String, Any>()
                    // A missing id becomes the string "null" through toString rather than an
                    // absent key, and the campaign name below behaves the same way.
                    val taskId = campaignTask?.let { getString("id", it) }.toString()
                    dismissData["CAMPAIGN_ID"] = taskId
                    dismissData["CAMPAIGN_NAME"] =
                        campaignTask?.let { getJsonObject("vars", it) }?.let { getString("s_title", it) }.toString()
                    dismissData["DISPLAY_TYPE"] = "FULLSCREEN"
                    val dismissEvent = NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, dismissData)
                    NudgeGlobalCallbackManager.dispatchEvent(dismissEvent)

                    dismissData["TOTAL_QUESTIONS"] =
                        NudgeSessionData.totalQuestions
                    dismissData["SKIPED_QUESTIONS"] =
                        NudgeSessionData.skippedQuestions
                    dismissData["ANSWERED_QUESTIONS"] =
                        NudgeSessionData.answeredQuestions

                    // Tracking receives both tasks as JSON text, plus the experienceKey set by the
                    // latest newInstance call.
                    ExperienceTracker.trackExperienceDismiss(
                        rootTask.toString(),
                        campaignTask.toString(),
                        widgetIdLocal,
                        experienceKey,
                    )
                }

                NudgeGlobalCallbackManager.unregisterListener(this)

            }

            // Sent on every close, whether or not the tasks were set and whether or not the close
            // was internal.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback(
                    "GLOBAL_CONTAINER_DISMISSED",
                    eventData
                )
            )

            // Runs on every close that reaches this point, including when the tasks were never
            // set, so the listener is dropped even when the earlier unregister was skipped.
            NudgeGlobalCallbackManager.unregisterListener(this)

            DebugLogger.debugLog("onPause", "called")
        } catch (e: Exception) {
            val message = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in onPause: ")
            )
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog(TAG, message, e)
        }
    }

    override fun onStart() {
        super.onStart()
        DebugLogger.debugLog("NUDGE SCREEN","ON START CALLED $rootId")
        try {
            NudgeFragmentManager2.isFullScreenShowing()
            // A safe cast, so a missing or non-activity context yields null and only skips the
            // lookup log.
            val fragmentManager = (NudgeSessionData.context as? FragmentActivity)?.supportFragmentManager
            val fragment = fragmentManager?.findFragmentByTag("NudgeFullScreenFragment")
            if (fragment != null) {
                DebugLogger.debugLog("NUDGE SCREEN", "Fragment found: $fragment")
            }
        } catch(e: Exception) {
            val message = ExceptionFormatter.formatException(
                e,
                StringBuilder("Error in onStart: ")
            )
            val category = SentinelCategory.ApiValidation
            val subCategory = SentinelSubCategory.TRACK
            DebugLogger.errorLog(TAG, message, e)
        }
    }

    override fun onStop() {
        super.onStop()
        DebugLogger.debugLog("NUDGE SCREEN","ON STOP CALLED $rootId")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Publishing this view's container to the companion lets page and addToContainer reach it.
        // onDestroyView undoes this only for the same view.
        container = binding.containerLayout
        DebugLogger.debugLog("NUDGE SCREEN","ON VIEW CREATED CALLED $rootId")
        // Bound to viewLifecycleOwner, so the callback is removed together with the view. While
        // the view lives and the callback is enabled, it takes every back press from the
        // activity's dispatcher.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Pops the nudge stack first. When newInstance was given a child fragment, the
                    // tagged fragment is also removed directly.
                    handleBackStack(null, false)
                    if (currentFragment !=null ) {
                        val myContext = NudgeSessionData.context
                        if (myContext != null) {
                            try {
                            val fragmentManager =
                                (myContext as FragmentActivity).supportFragmentManager
                            val fragment =
                                fragmentManager.findFragmentByTag("NudgeFullScreenFragment")
                            fragment?.let {
                                fragmentManager.beginTransaction().remove(it).commit()
                            }
                        } catch (e: Exception) {
                                val message = ExceptionFormatter.formatException(
                                    e,
                                    StringBuilder("Error in handleOnBackPressed: ")
                                )
                                val category = SentinelCategory.ApiValidation
                                val subCategory = SentinelSubCategory.TRACK
                                DebugLogger.errorLog(TAG, message, e)
                        }
                        }
                    }
                }
            })

        // For the FLUTTER platform the container is padded by the status bar height, read as the
        // top of the visible display frame. A frame top of 72 px gives 72 px of top padding.
        if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal){
            var statusBarHeight = 0
            val rectangle = Rect()
            val window = (NudgeSessionData.context as Activity?)?.window
            window?.decorView?.getWindowVisibleDisplayFrame(rectangle)
            statusBarHeight = rectangle.top
            container?.setPadding(0, statusBarHeight, 0, 0)

        }
        // Sent with no payload each time a view is created, after the container has been
        // published.
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeInternalCallback(
                "FULL_PAGE_OPENED",
                null
            )
        )

        if (NudgeSessionData.context != null) {
            val myContext = NudgeSessionData.context
            try {
                val fragmentManager = (myContext as FragmentActivity).supportFragmentManager
                // The child is placed through the tagged fragment's child manager, so this
                // instance must already be added under that tag. If no tagged fragment or no child
                // fragment is found, nothing is placed.
                val fragment =
                    fragmentManager.findFragmentByTag("NudgeFullScreenFragment") as? NudgeFullScreenFragment
                if (fragment != null) {
                    currentFragment?.let {
                        addToContainer(
                            it,
                            fragment.childFragmentManager
                        )
                    }
                }
            } catch (e: Exception) {
                val message = ExceptionFormatter.formatException(
                    e,
                    StringBuilder("Error in onViewCreated: ")
                )
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog(TAG, message, e)
            }
        }

    }


    /**
     * Records widgetId and restores the system bar colors before popping. popAll true clears the
     * whole nudge stack, while false or null pops one entry. Without a FragmentActivity context
     * nothing is popped, and any exception is swallowed without logging.
     */
    internal fun handleBackStack(widgetId: String?, popAll: Boolean?) {
        try {
            this.widgetId = widgetId
            SystemBarColors.restoreSystemBarColors()
            val myContext = NudgeSessionData.context
            val fragmentManager = (myContext as? FragmentActivity)?.supportFragmentManager
            val fragment = fragmentManager?.findFragmentByTag("NudgeFullScreenFragment")
            if (fragmentManager != null) {
                DebugLogger.debugLog(
                    "BackStack",
                    "Fragment back stack entry count: ${fragmentManager.backStackEntryCount}"
                )
                // Only logs each back stack entry, naming entries without a name Unnamed. The
                // popping itself is left to NudgeFragmentManager.
                for (i in 0 until fragmentManager.backStackEntryCount) {
                    val entry = fragmentManager.getBackStackEntryAt(i)
                    val entryName = entry.name ?: "Unnamed"
                    DebugLogger.debugLog("BackStack", "Fragment back stack entry at $i: $entryName")
                }
                val myContext = NudgeSessionData.context
                val fragmentActivity = myContext as? FragmentActivity
                val nfm = fragmentActivity?.let {
                    NudgeFragmentManager.getOrCreate(it)
                }
                if (popAll == true) {
                    nfm?.clearFragmentStack()
                } else {
                    nfm?.popFragment()
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    companion object {
        private const val TAG = "NudgeFullScreenFragment"
        /**
         * Companion state is shared by every instance. container holds the latest created view
         * until that view is destroyed. currentFragment, experienceKey and rootId hold whatever
         * the latest newInstance call set.
         */
        private var container: FrameLayout? = null
        private var experienceKey: String? = null
        private var currentFragment: Fragment? = null
        /**
         * Returns the latest published container, which is null before any view is created and
         * after that view is destroyed.
         */
        val page: FrameLayout?
            get() {
                DebugLogger.debugLog("NUDGE SCREEN", "Get Page Called")
                return container
            }

        /**
         * Empty until newInstance sets it, and the log lines of every instance read the same
         * value.
         */
        private var rootId: String = ""

        /**
         * Stores its arguments in companion fields rather than fragment arguments and returns a
         * fresh fragment. Callers must add the fragment under the tag NudgeFullScreenFragment,
         * because onViewCreated, onEvent and the back handler look it up by that tag.
         */
        @JvmStatic
        fun newInstance(
            currentFragment: Fragment? = null,
            rootId: String,
            experienceKey: String? = null
        ): NudgeFullScreenFragment {
            this.experienceKey = experienceKey
            this.currentFragment = currentFragment
            NudgeFullScreenFragment.rootId = rootId
            return NudgeFullScreenFragment()
        }

        /** Pops this fragment off the nudge stack, as a back press does. */
        @JvmStatic
        fun dismissFragment(fragment: NudgeFullScreenFragment) = fragment.handleBackStack(null, false)

        /**
         * Replaces whatever occupies the published container with the given fragment using
         * commitNow, so the child is in place when this returns. The manager passed in must host a
         * view that holds that container id. With no container published, it logs through Sentinel
         * and adds nothing.
         */
        fun addToContainer(fragment: Fragment, fragmentManager: FragmentManager) {
            try {
                DebugLogger.debugLog(
                    "NudgeBottomDialogFragment",
                    "Attempting to add fragment to container"
                )
                // Read once into a local, so the null check and the id lookup see the same value.
                val containerView = container
                if (containerView != null) {
                    val containerId = containerView.id
                    DebugLogger.debugLog(
                        "NudgeBottomDialogFragment",
                        "Container ID: $containerId"
                    )
                    fragmentManager.beginTransaction()
                        .replace(
                            containerId,
                            fragment
                        ).commitNow()
                } else {
                    DebugLogger.logWithSentinel(
                        "NudgeBMDialogFragment",
                        "Container view is null",
                        SentinelCategory.UnhandledError,
                        SentinelSubCategory.UNHANDLED
                    )
                }
            } catch (e: Exception) {
                val message = ExceptionFormatter.formatException(
                    e,
                    StringBuilder("Error adding fragment to container: ")
                )
                val category = SentinelCategory.ApiValidation
                val subCategory = SentinelSubCategory.TRACK
                DebugLogger.errorLog("NudgeBottomDialogFragment", message, e)
            }
        }
    }
}
