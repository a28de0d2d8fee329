package com.zenmevan.example.host

import android.app.Application
import com.zenmevan.nudgecore_v2.NudgecoreV2Plugin

/** A Flutter app's Application: it hands its activity lifecycle to the plugin's capture, as the plugin's README asks. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(NudgecoreV2Plugin.NudgeFLutterLifecycleCapture(this))
    }
}
