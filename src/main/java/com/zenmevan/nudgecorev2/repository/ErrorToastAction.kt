/*
 * Shows an IOException's message as a long toast on the given activity; a null message displays as
 * "null".
 */
package com.zenmevan.nudgecorev2.repository

import android.app.Activity
import android.widget.Toast

import java.io.IOException

class ErrorToastAction(private val activity: Activity, private val e: IOException) {
    fun execute() {
        val toast = Toast.makeText(activity, e.message.toString(), Toast.LENGTH_LONG) // Longer duration
        toast.show()
    }
}
