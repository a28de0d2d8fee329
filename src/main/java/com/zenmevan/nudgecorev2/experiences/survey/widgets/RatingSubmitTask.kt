/*
 * Waits 250 ms, then sends the rating as a one-element JSON array of strings to the presenter's
 * selection listener; 4 becomes ["4"].
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import kotlinx.coroutines.delay
import org.json.JSONArray

class RatingSubmitTask(
    private val presenter: RatingQuestionView,
    private val rating: Int
) {
    suspend fun submit() {
        delay(250)
        val onDone = Runnable { doNothing() }
        presenter.getSelectionListener().onSelectionChanged(
            JSONArray().put(StringBuilder("").append(rating).toString())
        )

    }
    private fun doNothing() {}

}
