/*
 * Reads device and runtime details from Build and the JVM Runtime.
 */
package com.mireto.realtimekit.internal.callstats.platform

import android.os.Build

class PlatformInfo {
    fun getOSName(): String = "Android"

    fun getOSVersionName(): String = Build.VERSION.RELEASE

    fun getUserAgent(): String {
        // API level 33 yields "android-33".
        return "android-" + Build.VERSION.SDK_INT
    }

    fun getCpuCount(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    fun getTotalMemory(): Long {
        // This is heap memory the JVM has reserved, not the device's physical RAM.
        return Runtime.getRuntime().totalMemory()
    }
}
