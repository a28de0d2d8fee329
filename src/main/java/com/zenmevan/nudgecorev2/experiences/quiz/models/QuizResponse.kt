package com.zenmevan.nudgecorev2.experiences.quiz.models

/**
 * The user's answer to a quiz page, parsed by Gson from the "userResponse" extra.
 */
data class QuizResponse(val userResponse: String = "")
