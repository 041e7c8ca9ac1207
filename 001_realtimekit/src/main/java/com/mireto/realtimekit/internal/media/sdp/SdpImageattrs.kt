/*
 * Holds one string, pt; data class equality compares that field only.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpImageattrs(val pt: String)
