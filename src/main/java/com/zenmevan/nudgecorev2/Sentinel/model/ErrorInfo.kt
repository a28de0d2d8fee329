/*
 * Flattens a Throwable into three plain strings for an error report.
 */
package com.zenmevan.nudgecorev2.Sentinel.model

data class ErrorInfo(val localizedDescription: String, val msg: String, val cause: String) {

    companion object  {
        /**
         * A null message becomes "No message"; a missing cause gives the string "null", because
         * toString is called on the nullable cause.
         */
        fun from (exception: Throwable) : ErrorInfo{
            return ErrorInfo(
                localizedDescription = exception.localizedMessage ?: "No message",
                msg = exception.message ?: "No message",
                cause = exception.cause.toString()
            )
        }
    }
}
