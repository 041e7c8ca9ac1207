/*
 * Holds an extension entry where only uri is required; value is module-internal.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpExt(internal val value: Long, val direction: String?, val encryptUri: String?, val uri: String, val config: String?)
