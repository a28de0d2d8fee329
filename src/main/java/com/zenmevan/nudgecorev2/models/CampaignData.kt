package com.zenmevan.nudgecorev2.models

/** An app component's campaign: completeJSON is the whole task, root the root it renders. */
data class CampaignData(
    val taskId: String,
    val eventName: String,
    val rootId: String,
    val completeJSON: String,
    val root: String
)
