/*
 * Shows a survey question in a bottom dialog fragment and gives it the response and root data once
 * the dialog's view exists. It follows the same steps as the bottom-sheet task, with three
 * differences: it waits 100 ms, it accepts a null experience, and it leaves the shimmer alone.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DialogShowTask(
    private val experience: SurveyExperience?,
    private val dialogRef: Ref.ObjectRef<NudgeBottomDialogFragment?>,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val responseRef: Ref.ObjectRef<JSONObject?>,
    private val responseBody: String
) {
    suspend fun show() {
        delay(100)
        experience?.container?.let {
            // This task also renders the question with the bottom-sheet display type.
            renderer.checkSurveyView(it, DISPLAY_TYPE.Bottomsheet, question)
        }

        dialogRef.element?.viewLifecycleOwnerLiveData?.observeForever {
            onLifecycleReady(dialogRef, responseRef, responseBody, it)
        }
    }

    companion object {
        // Passes the task and root data to the dialog once its view lifecycle owner exists
        fun onLifecycleReady(
            dialogRef: Ref.ObjectRef<NudgeBottomDialogFragment?>,
            responseRef: Ref.ObjectRef<JSONObject?>,
            responseBody: String,
            lifecycle: LifecycleOwner?
        ) {
            if (lifecycle != null) {
                // The response body is parsed again for each non-null owner, and a malformed body
                // throws JSONException from inside this observer.
                dialogRef.element?.setTaskAndRootDetails(
                    responseRef.element,
                    JSONObject(responseBody)
                )
            }
        }
    }
}
