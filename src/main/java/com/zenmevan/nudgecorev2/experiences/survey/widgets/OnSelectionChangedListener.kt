package com.zenmevan.nudgecorev2.experiences.survey.widgets

import org.json.JSONArray

/**
 * Receives a question's answers, one string per entry, when the user submits or picks them.
 */
interface OnSelectionChangedListener {
    fun onSelectionChanged(answers: JSONArray)
}
