package com.zenmevan.nudgecorev2.utility

object SdkVersions {

    // Mutable map to store SDK versions

    @JvmField
    val sdkVersions = HashMap<String, String>()

    // Function to get the current SDK versions
    fun getSdkVersions(): HashMap<String, String> {
        DebugLogger.infoLog("","SDKs Versions $sdkVersions")
        // This returns the live map itself, so changes made by callers change the registry.
        return sdkVersions
    }

    // Register the core SDK version
    fun registerCoreVersion() {
        val version = "8.0.14"
        // Calling this again overwrites the "core" entry.
        sdkVersions["core"] = version
    }
}
