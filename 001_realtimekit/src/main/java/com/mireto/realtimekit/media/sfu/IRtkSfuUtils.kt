package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer

/**
 * These operations mostly report success as Boolean (mute, unmute, stop sharing). Start sharing,
 * cleanup and refresh return nothing.
 */
internal interface IRtkSfuUtils {
    /** Muting audio */
    suspend fun muteSelfAudio(): Boolean

    /** Unmuting audio */
    suspend fun unmuteSelfAudio(): Boolean

    /** Muting video */
    suspend fun muteSelfVideo(): Boolean

    /** Unmuting video */
    suspend fun unmuteSelfVideo(): Boolean

    // ---------- Screen Sharing Methods ---------- //
    /** start screen-sharing */
    suspend fun startShareScreen()

    /** stop screen-sharing */
    suspend fun stopShareScreen(reason: String? = null): Boolean

    // ---------- Cleanup Methods ---------- //
    /** Cleanup RTK client and stop producing / consuming data from SFU server */
    suspend fun leaveCall()

    /** Camera-Switching */
    fun switchCamera(deviceId: String? = null)

    /** Toggling state of consumer */
    fun toggleConsumer(
        consumer: Consumer,
        mute: Boolean,
    )

    /** Destroy existing consumers */
    suspend fun destroyConsumers()

    /** destroy existing transports */
    suspend fun destroyTransports()

    /**
     * Suspending like the other cleanup operations, and takes no track, so it must work from
     * current state.
     */
    suspend fun refreshTracks()
}
