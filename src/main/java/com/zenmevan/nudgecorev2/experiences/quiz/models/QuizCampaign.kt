package com.zenmevan.nudgecorev2.experiences.quiz.models

/**
 * Quiz task parsed by Gson from the campaign JSON. taskRewards is filled afterwards from the
 * "rewards" extra.
 */
data class QuizCampaign(
    var taskRewards: String? = null,
    val taskTemplates: List<Any>? = null,
    val rewardButton: String? = null,
    val back: Back? = null
) {
    data class Back(val name: String? = null)
}
