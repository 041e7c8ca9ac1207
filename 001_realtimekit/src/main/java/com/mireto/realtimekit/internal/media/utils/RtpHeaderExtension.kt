/*
 * Holds one RTP header extension as a kotlinx serializable value whose fields are all nullable and
 * default to null, so any of them may be left out.
 */
package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.Serializable

/**
 * The kind and direction fields are encoded through their own named serializers rather than the
 * default ones.
 */
@Serializable
internal class RtpHeaderExtension(
    @Serializable(with = RTCRtpMediaTypeSerializer::class)
    internal val kind: RTCRtpMediaType? = null,
    internal val uri: String? = null,
    internal val preferredId: Int? = null,
    internal val preferredEncrypt: Boolean? = null,
    @Serializable(with = RtpHeaderDirectionSerializer::class)
    internal val direction: RtpHeaderDirection? = null,
    internal val id: Int? = null,
    internal val encrypted: Boolean? = null
)
