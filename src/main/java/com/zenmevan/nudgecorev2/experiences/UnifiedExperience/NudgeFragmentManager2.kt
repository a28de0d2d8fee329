package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.experiences.survey.core.SurveyExperience
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class NudgeFragmentManager2 {
    private val mutex = Mutex()

    /**
     * Clearing a shared instance makes the next loadBottomSheet or loadModal create a fresh
     * fragment instead of reusing the old one.
     */
    object FragmentReset {

        fun clearBottomSheetInstance() {
            bottomSheetInstance = null
        }

        fun clearModalInstance() {
            modalInstance = null
        }

    }

    private suspend fun loadBottomSheet(
        experienceWrapper: Fragment,
        container: FragmentManager? = null,
        attachToTag: String = "NudgeEmptyFragment",
        preventRecreation: Boolean = false
    ): Fragment? {

        if (NudgeSessionData.context == null) {
            return null
        }

        DebugLogger.debugLog("getSurveyBottomSheet", "calling "+preventRecreation)
        // Try to acquire the lock with a 100ms timeout
        val lockAcquired = withTimeoutOrNull(100) {
            // withLock releases the mutex as soon as this block returns true, so the lock only
            // waits for any current holder to finish. The steps below then run without holding it.
            mutex.withLock {
                true // Lock acquired
            }
        } ?: run {
            DebugLogger.debugLog("getSurveyBottomSheet", "Lock not acquired within 50ms, skipping fragment operation")
            return  bottomSheetInstance!!
        }

        // With preventRecreation set, an existing sheet is left untouched and the caller gets null
        // rather than the instance. Callers can tell this case apart from a successful load that
        // way.
        if (preventRecreation && bottomSheetInstance != null) return null

        // Only one sheet instance is kept for the whole process. Later calls swap the wrapped
        // experience into it instead of creating a second dialog.
        if (bottomSheetInstance == null) {
            DebugLogger.debugLog("getSurveyBottomSheet", "Creating new instance of NudgeBottomDialogFragment")
            bottomSheetInstance =
                NudgeBottomDialogFragment.newInstance(experienceWrapper,attachToTag)
        }else{
            DebugLogger.debugLog("getSurveyBottomSheet", "Updating existing instance of NudgeBottomDialogFragment")
            bottomSheetInstance?.showInContainer(experienceWrapper)
        }


        val context = NudgeSessionData.context
        // This needs the session context to be a FragmentActivity. As in loadModal, a null context
        // returns early, so only a non-activity context throws at this cast.
        val activity = context as FragmentActivity
        val supportFragmentManager = activity.supportFragmentManager

        // Show the bottom sheet fragment if it isn't already active
        val bottomSheet = bottomSheetInstance
        // show() is only called when all of these hold: the instance is not added, no fragment
        // already uses the tag, and the state is not saved. Calling show() after the state is
        // saved would throw IllegalStateException.
        if (bottomSheet != null && !bottomSheet.isAdded &&
            supportFragmentManager.findFragmentByTag(BOTTOM_SHEET_TAG) == null &&
            !supportFragmentManager.isStateSaved
        ) {
            // isNudgeFragmentShowing checks both the sheet and modal tags. An open modal therefore
            // also stops the sheet from being shown.
            if (!isNudgeFragmentShowing()) {
                try {
                    bottomSheetInstance?.show(supportFragmentManager, BOTTOM_SHEET_TAG)
                } catch (e: Exception) {
                    DebugLogger.errorLog("getSurveyBottomSheet", "Error showing bottom sheet: ${e.message}", e)
                }
            }
        } else if (supportFragmentManager.isStateSaved) {
            DebugLogger.logWithSentinel(
                "getSurveyBottomSheet",
                "FragmentManager state already saved. Skipping show()"
            )
        }

        return bottomSheetInstance
    }

    /**
     * Retrieves or creates the shared [ExperienceResult] modal instance and shows it if it is not
     * already added and no other nudge fragment is showing.
     *
     * @param experienceWrapper The fragment the modal is created with or updated to.
     * @param container Not used.
     * @param tag Passed to the modal when a new instance is created. Defaults to "NudgeEmptyFragment".
     * @param preventRecreation If true and an instance already exists, nothing is done and null is returned.
     *                          Defaults to false.
     *
     * @return The modal instance, or null if there is no context or recreation is prevented.
     */
    private suspend fun loadModal(
        experienceWrapper: Fragment,
        container: FragmentManager? = null,
        tag: String = "NudgeEmptyFragment",
        preventRecreation: Boolean = false
    ): Fragment? {

        // The context is checked before taking the lock, so a missing activity never waits on the
        // mutex.
        if (NudgeSessionData.context == null) {
            return null
        }

        DebugLogger.debugLog("getSurveyModal", "calling")

        // Try to acquire the lock with a 50ms timeout
        val lockAcquired = withTimeoutOrNull(50) {
            mutex.withLock {
                true // Lock acquired
            }
        } ?: run {
            DebugLogger.debugLog("getSurveyModal", "Lock not acquired within 50ms, skipping fragment operation")
            // As with the sheet, a timeout returns the existing modal unshown. The !! requires
            // that instance to be non-null.
            return modalInstance!!
        }

        if (preventRecreation && modalInstance != null) return null

        if (modalInstance == null) {
            DebugLogger.debugLog("getSurveyModal", "Creating new instance of NudgePopupDrawer")
            modalInstance = ExperienceResult.Factory.newInstance(experienceWrapper,tag)
        }else{
            DebugLogger.debugLog("getSurveyModal", "Updating existing instance of NudgePopupDrawer")
            modalInstance?.showInContainer(experienceWrapper)
        }


        val context = NudgeSessionData.context
        val activity = context as FragmentActivity
        val supportFragmentManager = activity.supportFragmentManager

        modalInstance?.let {
            // This path has no isStateSaved check. A show() after state save is caught by the try
            // below and logged, not rethrown.
            if (!it.isAdded && supportFragmentManager.findFragmentByTag(MODAL_TAG) == null) {
                    if (!isNudgeFragmentShowing()) {
                        try {
                            DebugLogger.debugLog("getSurveyModal", "Showing NudgePopupDrawer fragment.")
                            modalInstance?.show(supportFragmentManager, MODAL_TAG)
                        } catch (e: Exception) {
                            DebugLogger.errorLog("getSurveyModal", "Error showing modal: ${e.message}", e)
                        }
                    }
            }
        }

        return modalInstance
    }

    companion object {

        private const val BOTTOM_SHEET_TAG = "NudgeBottomSheetFragment"
        private const val MODAL_TAG = "NudgeModalFragment"
        private const val FULL_SCREEN_TAG = "NudgeFullScreenFragment"

        // State management
        private var bottomSheetInstance: NudgeBottomDialogFragment? = null
        private var modalInstance: ExperienceResult? = null

        suspend fun invokeBottomSheet(
            manager: NudgeFragmentManager2,
            experienceWrapper: SurveyExperience,
            attachToTag: String,
            preventRecreation: Boolean = false
        ): Fragment? {
            return manager.loadBottomSheet(experienceWrapper, attachToTag=attachToTag, preventRecreation=preventRecreation)
        }


        /**
         * Util Function to getMutex.
         */
        fun getMutex(manager: NudgeFragmentManager2): Mutex {
            // Handing out the lock lets callers group their own fragment work with loadBottomSheet
            // and loadModal on the same manager.
            return manager.mutex
        }


        /**
         * The function returns straight after launch, so the dismissals below run later on the
         * main thread. Callers that show a fragment next may do so before any removal has
         * happened.
         */
        fun removeExistingFragments() {
            val activity = NudgeSessionData.context as? FragmentActivity ?: run {
                DebugLogger.logWithSentinel(
                    "NudgeFragmentManager",
                    "Context is not a FragmentActivity. Aborting operation.",
                    SentinelCategory.UnhandledError,
                    SentinelSubCategory.UNHANDLED
                )
                return
            }

            // Runs on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val supportFragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
                    val tags = listOf(BOTTOM_SHEET_TAG, MODAL_TAG, FULL_SCREEN_TAG)
                    val transaction = supportFragmentManager.beginTransaction()

                    tags.forEach { tag ->
                        supportFragmentManager.findFragmentByTag(tag)?.let { fragment ->

                            DebugLogger.debugLog("removeExistingFragments", "Removing fragment with tag: $tag")
                            // Nudge dialogs are closed through setInternalCloseAndDismiss(true)
                            // rather than removed in the transaction. This lets them handle their
                            // own internal close.
                            if (fragment is NudgeBottomDialogFragment) fragment.setInternalCloseAndDismiss(true)
                            if (fragment is ExperienceResult) fragment.setInternalCloseAndDismiss(true)
                        }
                    }

                    if (!transaction.isEmpty) {
                        if (supportFragmentManager.isStateSaved) {
                            DebugLogger.logWithSentinel(
                                "NudgeFragmentManager",
                                "State is already saved, skipping commit",
                                SentinelCategory.UnhandledError,
                                SentinelSubCategory.UNHANDLED
                            )
                        } else {
                            try {
                                transaction.commit()
                            } catch (e: Exception) {
                                DebugLogger.errorLog("NudgeFragmentManager", "Error in removeExistingFragments: ${e.message}", e)
                            }
                        }
                    }

                    // This delay only postpones the end of the launched coroutine. It does not
                    // hold back the caller.
                    delay(100) // 100ms delay

                } catch (e: Exception) {
                    DebugLogger.errorLog("NudgeFragmentManager", "Error in removeExistingFragments: ${e.message}", e)
                }
            }
        }


        /**
         * Attempts to show the modal fragment managed by the Nudge Screen Manager.
         * This method ensures that:
         * - There is an active context (i.e., an `Activity`).
         * - Existing fragments are removed before adding the modal fragment to avoid overlap.
         * - The modal fragment is shown through the activity's fragment manager.
         *
         * @return The newly created `ExperienceResult` instance, or `null` if the operation
         *         could not be completed (e.g., no active context, state already saved).
         */
        fun showModal(manager: NudgeFragmentManager2): ExperienceResult? {
            if (NudgeSessionData.context == null) return null

            // The instance created here is not used; the shared companion fields are not touched
            // either.
            val fragmentManager = NudgeFragmentManager2()

            removeExistingFragments()

            // The returned fragment is new and not stored in modalInstance. A later loadModal does
            // not see it.
            val modalFragment = ExperienceResult.newInstance(null, null)

            val context = NudgeSessionData.context
            val activity = context as FragmentActivity
            val supportFragmentManager = activity.supportFragmentManager

            if (!supportFragmentManager.isStateSaved) {
                modalFragment.show(supportFragmentManager, MODAL_TAG)
                return modalFragment
            } else {
                DebugLogger.logWithSentinel(
                    "NudgeScreenManager",
                    "Cannot show modal fragment after state is saved.",
                    SentinelCategory.UnhandledError,
                    SentinelSubCategory.UNHANDLED
                )
                return null
            }
        }

        /**
         * Attempts to show the bottom sheet fragment managed by the Nudge Screen Manager.
         * This method ensures that:
         * - There is an active context (i.e., an `Activity`).
         * - Existing fragments are removed before adding the bottom sheet fragment to avoid overlap.
         * - The bottom sheet fragment is shown through the activity's fragment manager.
         *
         * @return The newly created `NudgeBottomDialogFragment` instance, or `null` if the operation
         *         could not be completed (e.g., no active context, state already saved).
         */
        fun showBottomSheet(manager: NudgeFragmentManager2): NudgeBottomDialogFragment? {
            if (NudgeSessionData.context == null) return null

            val fragmentManager = NudgeFragmentManager2()

            removeExistingFragments()

            // The returned sheet is new and not stored in bottomSheetInstance. A later
            // loadBottomSheet does not see it.
            val bottomSheet = NudgeBottomDialogFragment.newInstanceFor(null, null)

            val context = NudgeSessionData.context
            val activity = context as FragmentActivity
            val supportFragmentManager = activity.supportFragmentManager

            if (!supportFragmentManager.isStateSaved) {
                bottomSheet.show(supportFragmentManager, BOTTOM_SHEET_TAG)
                return bottomSheet
            } else {
                DebugLogger.logWithSentinel(
                    "NudgeScreenManager",
                    "Cannot show bottom sheet after state is saved.",
                    SentinelCategory.UnhandledError,
                    SentinelSubCategory.UNHANDLED
                )
                return null
            }
        }

        /**
         * Attempts to show the full-screen fragment managed by the Nudge Screen Manager.
         * This method ensures that:
         * - Existing fragments are removed before adding the full-screen fragment to avoid overlap.
         * - The full-screen fragment is added to the activity's fragment manager with a transaction.
         *
         * @return The newly created `NudgeFullScreenFragment` instance, or `null` if there is no context
         *         or the state is already saved.
         */


        fun showFullScreen(experienceWrapper: SurveyExperience, rootId: String = "NudgeEmptyFragment", attachToTag:String? = null): NudgeFullScreenFragment? {
            if (NudgeSessionData.context == null) return null
            DebugLogger.debugLog("get", "Survey FullScreen")
            val fragmentManager = NudgeFragmentManager2()

            removeExistingFragments()

            val fullScreenFragment = NudgeFullScreenFragment.newInstance(experienceWrapper, rootId, attachToTag)

            val context = NudgeSessionData.context
            val activity = context as FragmentActivity
            val supportFragmentManager = activity.supportFragmentManager

            if (supportFragmentManager.isStateSaved) return null
            val ft = supportFragmentManager
                .beginTransaction()
            // replace() on android.R.id.content puts the fragment over the whole activity content.
            // commit() is asynchronous, so the fragment is not attached yet when it is returned.
            ft.replace(android.R.id.content, fullScreenFragment, FULL_SCREEN_TAG)
                .commit() // Perform the final commit
            return fullScreenFragment
        }

        /**
         * Creates an instance of [NudgeFullScreenFragment] in a Non-Sequential context.
         *
         * This function starts removing any previously existing fragments and then creates
         * a new full-screen fragment for the given identifier. The fragment is not attached here.
         *
         * @param id The identifier used to create the full-screen fragment.
         *
         * @return The created [NudgeFullScreenFragment] instance.
         *
         * Example usage:
         * ```
         * val fragment = showNonSeqFullScreen("uniqueId")
         * ```
         */
        fun showNonSeqFullScreen(id: String): NudgeFullScreenFragment {
            DebugLogger.debugLog("get", "NonSeq FullScreen")
            val fragmentManager = NudgeFragmentManager2()

            removeExistingFragments()

            val fullScreenFragment = NudgeFullScreenFragment.newInstance(rootId = id)
            return fullScreenFragment
        }


        /**
         * Invokes the modal fragment through the Nudge Screen Manager and returns the resulting fragment.
         *
         * @param manager The instance whose lock guards the fragment operation.
         * @return The modal [Fragment], or `null` if there is no context or the modal already exists
         *         and recreation is prevented.
         */
        @JvmStatic
        suspend fun invokeModal(
            manager: NudgeFragmentManager2,
            experienceWrapper: SurveyExperience,
            tag: String,
            preventRecreation: Boolean = false): Fragment? {
            return manager.loadModal(experienceWrapper, tag=tag, preventRecreation=preventRecreation)
        }


        /**
         * Checks if any of the specified `NudgeSDK` fragments are currently visible in the fragment manager.
         * If a fragment with one of the specified tags is found, it updates the `isFullScreenVisible`
         * LiveData to `true` and logs the visibility status. If no such fragment is found,
         * it sets the `isFullScreenVisible` LiveData to `false`.
         *
         * @return `true` if any specified fragment is visible; `false` otherwise.
         */
        fun isNudgeFragmentShowing(): Boolean {
            // A null context gives a null manager, and the method then reports false. A non-null
            // context that is not a FragmentActivity throws at this cast.
            val activity = NudgeSessionData.context as FragmentActivity?
            val fragmentManager = activity?.supportFragmentManager

            // Check main fragment manager for the NudgeSDK fragments
            val fragmentTags = listOf(BOTTOM_SHEET_TAG, MODAL_TAG)
            for (tag in fragmentTags) {
                if (fragmentManager?.findFragmentByTag(tag) != null) {
                    // postValue is used rather than setValue, so this check may run off the main
                    // thread. The LiveData update arrives later.
                    NudgeSessionData.isFullScreenVisible().postValue(true)
                    DebugLogger.debugLog("checkNudgeFragment", "Fragment with tag $tag is present")
                    return true
                }
            }

            DebugLogger.debugLog("checkNudgeFragment", "No fragment with the specified tags is present")
            NudgeSessionData.isFullScreenVisible().postValue(false)
            return false
        }
        /**
         * Determines if any of the specified fragments, including a fragment with the tag `NudgeFullScreenFragment`,
         * are currently visible in the fragment manager or a nested fragment manager.
         * If any of the fragments with the specified tags or the `NudgeFullScreenFragment` are present,
         * it updates the `isFullScreenVisible` LiveData to `true` and logs the presence of the fragment.
         * If no such fragment is found, it sets `isFullScreenVisible` to `false`.
         *
         * @return `true` if a fragment with any of the specified tags or the `NudgeFullScreenFragment` is visible;
         *         `false` otherwise.
         */
        fun isFullScreenShowing(): Boolean {
            val activity = NudgeSessionData.context as FragmentActivity?
            val fragmentManager = activity?.supportFragmentManager

            // Check main fragment manager for specified tags
            val fragmentTags = listOf(BOTTOM_SHEET_TAG, MODAL_TAG, FULL_SCREEN_TAG)
            for (tag in fragmentTags) {
                if (fragmentManager?.findFragmentByTag(tag) != null) {
                    NudgeSessionData.isFullScreenVisible().postValue(true)
                    DebugLogger.debugLog("NUDGE SCREEN", "Fragment with tag $tag is present")
                    return true
                }
            }

            // Check nested fragment manager for "NudgeFullScreenFragment"
            val emptyFragment = fragmentManager?.findFragmentByTag("NudgeEmptyFragment")
            emptyFragment?.childFragmentManager?.findFragmentByTag("NudgeFullScreenFragment")?.let {
                NudgeSessionData.isFullScreenVisible().postValue(true)
                DebugLogger.debugLog("NUDGE SCREEN", "Fragment with tag NudgeEmptyFragment is present")
                return true
            }

            NudgeSessionData.isFullScreenVisible().postValue(false)
            DebugLogger.debugLog("NUDGE SCREEN", "No fragment with the specified tags is present")
            return false
        }

    }


}
