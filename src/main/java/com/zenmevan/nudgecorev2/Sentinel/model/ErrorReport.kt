/*
 * Bundles ErrorInfo with a stack-trace string; timestamp defaults to construction time.
 */
package com.zenmevan.nudgecorev2.Sentinel.model

import java.util.Date

data class ErrorReport(
    val id: String = "",
    val timestamp: Date = Date(),
    val error: ErrorInfo,
    val stackTrace:String,
)
