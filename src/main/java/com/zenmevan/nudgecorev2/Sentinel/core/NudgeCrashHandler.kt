package com.zenmevan.nudgecorev2.Sentinel.core

import android.content.Intent
import com.zenmevan.nudgecorev2.core.ErrorActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import kotlin.system.exitProcess

class NudgeCrashHandler(
    private val clientHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    private fun reportToNudgeBackend(throwable: Throwable) {
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Crashes coming from SDK code open the error screen instead of reaching the host app
        for (element in throwable.stackTrace) {
            // Any single frame from a com.zenmevan class counts, even if the crash started in host
            // code.
            if (element.className.startsWith("com.zenmevan")) {
                // With no stored context nothing starts, and the crash goes to the client handler.
                val context = NudgeSessionData.context ?: break
                val intent = Intent(context, ErrorActivity::class.java)
                // NEW_TASK lets a non-Activity context start the screen; CLEAR_TASK drops the
                // crashed task's activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("error", throwable.localizedMessage)
                context.startActivity(intent)
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(1)
            }
        }
        // Pass to client handler if available
        clientHandler?.uncaughtException(thread, throwable)
        // Always kill process if there's no client handler
        if (clientHandler == null) {
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(1)
        }
    }
}
