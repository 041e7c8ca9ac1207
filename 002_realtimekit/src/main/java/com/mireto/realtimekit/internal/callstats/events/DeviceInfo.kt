/*
 * Holds device and platform details as a kotlinx-serializable record; osName, osVersionName, cpus
 * and memory have no defaults, so every construction must pass them, memory possibly as null.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceInfo(
    var isMobile: Boolean = true,
    val browserName: String? = null,
    val browserVersion: String? = null,
    var osName: String,
    var osVersionName: String,
    val engineName: String? = null,
    var userAgent: String? = null,
    var cpus: Int,
    var memory: Long?,
    val webGLSupport: Int? = null
)
