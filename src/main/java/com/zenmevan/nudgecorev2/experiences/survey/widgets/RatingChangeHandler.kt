/*
 * Rating listener for RatingBar2 that submits only the first rating it receives. It disables the
 * bar and runs RatingSubmitTask on the IO dispatcher.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import org.json.JSONException

class RatingChangeHandler(
    private val ratingBar: RatingBar2,
    private val presenter: RatingQuestionView
) : Function1<Int, Unit> {
    /**
     * Never reset, so each handler instance submits at most once.
     */
    private var submitted = false

    override fun invoke(rating: Int) {
        if (submitted) return
        submitted = true
        try {
            ratingBar.isEnabled = false
            // The coroutine is detached, so invoke returns before submission starts.
            CoroutineScope(Dispatchers.IO).launch {
                RatingSubmitTask(presenter, rating).submit()
            }

        } catch (e: JSONException) {
            DebugLogger.errorLog(
                "", "", e
            )
            throw RuntimeException(e)
        } catch (e: IOException) {
            DebugLogger.errorLog(
                "", "", e
            )
            throw RuntimeException(e)
        }
    }

}
