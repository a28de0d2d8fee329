package com.zenmevan.nudgecorev2.models.enums

/**
 * Names client platforms. DEFAULT carries UNDEFINED, and the combined entries join a
 * cross-platform framework with Android or iOS.
 */
enum class PLATFORM(val value: String) {
    DEFAULT("UNDEFINED"),
    ANDROID("Android"),
    IOS("iOS"),
    FLUTTER("Flutter"),
    WEB("Web"),
    REACT_NATIVE("ReactNative"),
    BACKEND("Backend"),
    FLUTTER_ANDROID("FlutterAndroid"),
    FLUTTER_IOS("FlutterIos"),
    /**
     * The casing here differs from REACT_NATIVE's value.
     */
    REACT_NATIVE_ANDROID("ReactnativeAndroid"),
    REACT_NATIVE_IOS("ReactnativeIos")
}
