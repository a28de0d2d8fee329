package com.zenmevan.nudgecorev2.core

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/** Shown in place of the host's screens after a crash inside the SDK; displays the "error" extra. */
class ErrorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            text = intent.getStringExtra("error") ?: "Something went wrong"
        })
    }
}
