package com.zenmevan.nudgecorev2.models

/** Bounds of a Compose view registered by the host under a label. */
data class ComposeViewData(val x: Float, val y: Float, val height: Float, val width: Float)
