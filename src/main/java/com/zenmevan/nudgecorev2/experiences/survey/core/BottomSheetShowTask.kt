/*
 * Renders one survey question in a bottom sheet, then gives the fragment its response and root
 * data. show pauses for 50 ms, renders the question into the experience's container, and registers
 * an observer on the fragment's view lifecycle owner. The companion callback does the hand-off
 * only when that owner is non-null.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class BottomSheetShowTask(
    private val experience: SurveyExperience,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val responseRef: Ref.ObjectRef<JSONObject?>,
    private val responseBody: String
) {
    suspend fun show() {
        delay(50)

        experience.container?.let {
            renderer.checkSurveyView(it, DISPLAY_TYPE.Bottomsheet, question)
        }

        // If the fragment ref is still null at this point, no observer is registered and the
        // hand-off never happens.
        fragmentRef.element?.viewLifecycleOwnerLiveData?.observeForever {
            onLifecycleReady(fragmentRef, responseRef, responseBody, it)
        }
    }

    companion object {
        // Passes the task and root data to the fragment once its view lifecycle owner exists
        fun onLifecycleReady(
            fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
            responseRef: Ref.ObjectRef<JSONObject?>,
            responseBody: String,
            lifecycle: LifecycleOwner?
        ) {
            if (lifecycle != null) {
                fragmentRef.element?.setTaskAndRootDetails(
                    responseRef.element,
                    JSONObject(responseBody)
                )
                // The shimmer is hidden only after the data is set, and only this bottom-sheet
                // task hides it.
                fragmentRef.element?.hideShimmer()
            }
        }
    }
}
