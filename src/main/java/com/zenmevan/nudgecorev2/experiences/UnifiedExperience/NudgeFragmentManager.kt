/*
 * Shows full-screen nudge fragments over an activity's content. One host fragment, tagged
 * NudgeEmptyFragment, replaces android.R.id.content, and each nudge is added to that host's child
 * fragment manager. A per-activity instance from getOrCreate keeps an in-memory stack of the added
 * nudges, newest first, which the removal methods pop to choose what to take off screen. Every
 * method finds the host by its tag, so the removal methods do nothing until addFullScreenFragment
 * has created it. Each transaction is skipped when its fragment manager has already saved state.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.utility.DebugLogger
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NudgeFragmentManager(private val activity: FragmentActivity) {
    /**
     * The newest nudge sits at the head: push and pop both work on the head, so pop returns the
     * most recently added fragment.
     */
    private val fragmentStack = ArrayDeque<Fragment>()

    companion object InstanceProvider {
        @Volatile
        private var instance: NudgeFragmentManager? = null

        // Drops the cached instance once its activity is finishing or destroyed.
        fun getOrCreate(activity: Context): NudgeFragmentManager {
            // This check runs outside the lock; a stale instance, or one made for a different
            // activity object, is cleared so the synchronized block below builds a fresh one.
            if (instance == null|| instance!!.activity.isFinishing||instance!!.activity.isDestroyed||instance!!.activity !== activity
            ) {
                instance  = null
            }
            return instance ?: synchronized(this) {
                // Throws ClassCastException if the context is not a FragmentActivity. A live
                // cached instance is returned only for the activity it was created with.
                instance ?: NudgeFragmentManager(activity as FragmentActivity).also { instance = it }
            }
        }
    }
    fun addFullScreenFragment(fragment: NudgeFullScreenFragment) {
        if (activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment") == null) {
            if (!activity.supportFragmentManager.isStateSaved) {
                // commitNow makes the host findable by tag on the next lookup. If state is already
                // saved, no host is created, that lookup returns null, and nothing is added.
                activity.supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, NudgeEmptyFragment(), "NudgeEmptyFragment")
                    .commitNow()
            }
        }

        val parentFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        if (parentFragment != null && parentFragment is NudgeEmptyFragment) {
            val childFragmentManager = parentFragment.childFragmentManager
            try {

                if (!childFragmentManager.isStateSaved) {
                    // commit() runs later, so the nudge is pushed before it is attached. All
                    // nudges share one tag, so removal goes through the stack rather than tag
                    // lookups.
                    childFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.NudgeFullPageConatainer, fragment, "NudgeFullScreenFragment")
                        .commit()
                    fragmentStack.push(fragment)
                }

            } catch (e: Exception) {
                Log.e("NudgeFragmentManager", "Error adding fragment: ${e.message}")
            }
        }
    }

    fun clearFragmentStack() {
        val parentFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        if (parentFragment != null && parentFragment is NudgeEmptyFragment) {
            val childFragmentManager = parentFragment.childFragmentManager
            while (!fragmentStack.isEmpty()) {
                // The pop comes before the state check, so the stack is empty after this loop in
                // every case.
                val topFragment = fragmentStack.pop()

                if (!childFragmentManager.isStateSaved) {
                    childFragmentManager.beginTransaction()
                        .remove(topFragment)
                        .commitNow()
                }

            }
            // Remove NudgeEmptyFragment
            if (!activity.supportFragmentManager.isStateSaved) {
                activity.supportFragmentManager.beginTransaction()
                    .remove(parentFragment)
                    .commitNow()
            }
        }
    }
    fun scheduleStackClear() {
        // The delay runs on an IO coroutine. The work then switches to Main because fragment
        // transactions and the unsynchronized stack are handled on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            delay(2000) // 2 seconds delay
            CoroutineScope(Dispatchers.Main).launch {
                DebugLogger.debugLog("STACK SIZE", fragmentStack.size.toString())
                val parentFragment =
                    activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
                // The stack is read two seconds after the call, so nudges added or popped in that
                // time are counted.
                if (parentFragment != null && parentFragment is NudgeEmptyFragment && !fragmentStack.isEmpty()) {
                    val childFragmentManager = parentFragment.childFragmentManager
                    // Only the newest nudge is kept. For example, a stack [C, B, A] with C newest
                    // pops C, removes B and then A, and re-adds C.
                    val topFragment = fragmentStack.pop()
                    while(fragmentStack.size>0) {
                        val loopFragment = fragmentStack.pop()
                        if (!childFragmentManager.isStateSaved) {
                            childFragmentManager.beginTransaction()
                                .remove(loopFragment)
                                .commitNow()
                        }
                    }
                    // The deque is empty at this point, so add leaves C as its only entry, and it
                    // does not matter whether it goes at the head or the tail.
                    fragmentStack.add(topFragment)
                }
            }
        }
    }
    fun popFragment(){
        val parentFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        if (parentFragment != null && parentFragment is NudgeEmptyFragment) {
            val childFragmentManager = parentFragment.childFragmentManager
            if(!fragmentStack.isEmpty()) {
                val topFragment = fragmentStack.pop()
                if (!childFragmentManager.isStateSaved) {
                    childFragmentManager.beginTransaction().remove(topFragment).commitNow()
                }
                // The host is removed only when the last tracked nudge is gone. For example,
                // popping from [B, A] removes B and leaves A and the host in place.
                if (fragmentStack.isEmpty() && !activity.supportFragmentManager.isStateSaved) {
                    activity.supportFragmentManager.beginTransaction().remove(parentFragment).commitNow()
                }
            }
        }
    }
}
