package com.zenmevan.example.host

import android.app.Application
import com.squareup.picasso.Picasso
import com.zenmevan.nudgecore_v2.NudgecoreV2Plugin

/** A Flutter app's Application: it creates the plugin's capture, which registers itself for the activity lifecycle. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stands in for the PicassoProvider a real app's merged manifest holds (this build merges no manifests);
        // once per process, while Robolectric makes an Application per test.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
        NudgecoreV2Plugin.NudgeFLutterLifecycleCapture(this)
    }
}
