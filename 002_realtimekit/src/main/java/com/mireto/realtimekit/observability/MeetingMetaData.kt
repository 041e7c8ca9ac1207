/*
 * Carries meeting and device details as a serializable record whose keys are flat dotted strings
 * such as "meetingMetadata.deviceInfo.isMobile", so it encodes as one flat object rather than
 * nested ones. Several Kotlin names differ from their keys: user maps to userId and meetingId to
 * roomName.
 */
package com.mireto.realtimekit.observability

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The constructor is internal, and this annotation gives the generated copy() the same visibility,
 * so code outside the module can neither construct nor copy instances.
 */
@ConsistentCopyVisibility
@Serializable
data class MeetingMetaData internal constructor(
    @SerialName("meetingMetadata.peerId")
    val peerId: String,
    @SerialName("meetingMetadata.userId")
    val user: String,

    @SerialName("meetingMetadata.roomName")
    val meetingId: String,
    @SerialName("meetingMetadata.organizationId")
    val organizationId: String,
    @SerialName("meetingMetadata.sdkVersion")
    val sdkVersion: String,
    @SerialName("meetingMetadata.deviceInfo.isMobile")
    val isMobile: Boolean,
    @SerialName("meetingMetadata.deviceInfo.deviceInfo")
    val deviceInfo: String,
    @SerialName("meetingMetadata.deviceInfo.deviceModel")
    val deviceModel: String,
    @SerialName("meetingMetadata.deviceInfo.deviceType")
    val deviceType: String,
    @SerialName("meetingMetadata.deviceInfo.sdkType")
    val sdkType: String,
    @SerialName("meetingMetadata.deviceInfo.batteryLevel")
    val batteryLevel: String,
    @SerialName("meetingMetadata.deviceInfo.osVersion")
    val osVersion: String,
    @SerialName("meetingMetadata.uikit.sdkName")
    val uiKitSdkName: String? = null,
    @SerialName("meetingMetadata.uikit.sdkVersion")
    val uiKitSdkVersion: String? = null,
) {
    /**
     * Empty, but it gives extension functions a companion receiver to attach to.
     */
    companion object
}
