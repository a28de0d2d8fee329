/*
 * Lays a survey question out as a modal, then gives the experience dialog its response and root
 * data. It follows the same order as the other show tasks: a 50 ms pause, then padding and
 * rendering on the container, then an observer on the dialog's view lifecycle owner.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ExperienceResult
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ModalShowTask(
    private val experience: SurveyExperience,
    private val experienceDialog: ExperienceResult?,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val responseRef: Ref.ObjectRef<JSONObject?>,
    private val responseBody: String
) {
    suspend fun show() {
        delay(50)
        // Padding is set on the container before the question is rendered into it, and a null
        // container skips both steps.
        experience.container?.setPadding(30, 30, 30, 30)

        experience.container?.let {
            renderer.checkSurveyView(it, DISPLAY_TYPE.Modal, question)
        }

        experienceDialog?.viewLifecycleOwnerLiveData?.observeForever {
            onLifecycleReady(experienceDialog, responseRef, responseBody, it)
        }
    }

    companion object {
        // Passes the task and root data to the dialog once its view lifecycle owner exists
        fun onLifecycleReady(
            experienceDialog: ExperienceResult?,
            responseRef: Ref.ObjectRef<JSONObject?>,
            responseBody: String,
            lifecycle: LifecycleOwner?
        ) {
            // A null owner is ignored; LiveData can emit one when the view is torn down.
            if (lifecycle != null) {
                experienceDialog?.setTaskAndRootDetails(
                    responseRef.element,
                    JSONObject(responseBody)
                )
            }
        }
    }
}
