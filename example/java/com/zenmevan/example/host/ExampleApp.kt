package com.zenmevan.example.host

import android.app.Application
import com.squareup.picasso.Picasso
import com.zenmevan.nudgecore_v2.NudgecoreV2Plugin

/** A Flutter app's Application: it hands its activity lifecycle to the plugin's capture, as the plugin's README asks. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stands in for the PicassoProvider a real app's merged manifest holds (this build merges no manifests);
        // once per process, while Robolectric makes an Application per test.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
        registerActivityLifecycleCallbacks(NudgecoreV2Plugin.NudgeFLutterLifecycleCapture(this))
    }
}
