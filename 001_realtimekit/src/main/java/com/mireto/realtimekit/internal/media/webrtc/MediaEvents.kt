/*
 * Sealed root of the media events, extended by the SFU and unified-plan event families.
 */
package com.mireto.realtimekit.internal.media.webrtc

sealed class MediaEvents
