package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Base marker interface for Nudge callback events.
 *
 * Implemented by all concrete callback types in this module:
 * - [NudgeCoreCallback]
 * - [NudgeInternalCallback]
 * - [NudgeNudgesCallback]
 * - [NudgeUICallback]
 * - [NudgeSurveyCallback]
 * - [NudgeQuizCallback]
 * - [NudgeStoriesCallback]
 */
interface NudgeCallback
