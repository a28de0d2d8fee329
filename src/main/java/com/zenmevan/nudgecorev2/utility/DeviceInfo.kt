/*
 * Gathers one snapshot of device, network, screen and app facts into a map keyed by DEVICE_DETAILS
 * values. Reads that can throw go through a local read helper that turns any exception into null:
 * the connectivity and battery services, Bluetooth, the Android ID and the package info. Every
 * other value is read directly from Build, Locale, TimeZone and the resources.
 */
package com.zenmevan.nudgecorev2.utility

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {
    /** Device and app facts keyed by DEVICE_DETAILS values; one that cannot be read is null. */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDeviceDetails(context: Context): Map<String, Any?> {
        // These are pixel sizes for the current orientation, so width and height swap when the
        // device rotates.
        val metrics = context.resources.displayMetrics
        val config = context.resources.configuration
        // Catches Exception only, so an Error still propagates, and a failed read gives the same
        // null as a value that is really null.
        fun read(block: () -> Any?): Any? = try { block() } catch (e: Exception) { null }
        // Built fresh on every call. Example: a 1080x2400 portrait phone gives SCREEN_SIZE
        // "1080x2400", HEIGHT 2400 and WIDTH 1080, and a smallestScreenWidthDp of 600 or more
        // reports "tablet". INTERNET_STATE is false rather than null when no network is active,
        // and BUILD_MODE follows the app's debuggable flag.
        return mapOf(
            DEVICE_DETAILS.TIMEZONE.value to TimeZone.getDefault().id,
            DEVICE_DETAILS.INTERNET_STATE.value to read {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
            },
            DEVICE_DETAILS.BLUETOOTH.value to read { BluetoothAdapter.getDefaultAdapter()?.isEnabled },
            DEVICE_DETAILS.BRAND.value to Build.BRAND,
            DEVICE_DETAILS.MODEL.value to Build.MODEL,
            DEVICE_DETAILS.DEVICE_ID.value to read { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) },
            DEVICE_DETAILS.DEVICE_LANGUAGE.value to Locale.getDefault().language,
            DEVICE_DETAILS.SCREEN_SIZE.value to "${metrics.widthPixels}x${metrics.heightPixels}",
            DEVICE_DETAILS.DISPLAY_TYPE.value to if (config.smallestScreenWidthDp >= 600) "tablet" else "phone",
            DEVICE_DETAILS.SCREEN_ORIENTATION.value to
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            DEVICE_DETAILS.APP_VERSION.value to read { context.packageManager.getPackageInfo(context.packageName, 0).versionName },
            DEVICE_DETAILS.BATTERY_LEVEL.value to read {
                (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            },
            DEVICE_DETAILS.OS.value to "Android",
            DEVICE_DETAILS.OS_VERSION.value to Build.VERSION.RELEASE,
            DEVICE_DETAILS.BUILD_MODE.value to
                if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
            DEVICE_DETAILS.HEIGHT.value to metrics.heightPixels,
            DEVICE_DETAILS.WIDTH.value to metrics.widthPixels
        )
    }
}
