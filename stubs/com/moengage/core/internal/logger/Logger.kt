// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.core.internal.logger

import android.util.Log

/** Logs through android.util.Log; level 1 is an error, any other level a debug line. */
public class Logger(private val tag: String) {
    public fun log(message: () -> String) {
        Log.d(tag, message())
    }

    public fun log(logLevel: Int, throwable: Throwable?, message: () -> String) {
        if (logLevel == 1) Log.e(tag, message(), throwable) else Log.d(tag, message(), throwable)
    }
}
