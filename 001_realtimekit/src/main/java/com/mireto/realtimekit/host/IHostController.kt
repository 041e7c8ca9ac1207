package com.mireto.realtimekit.host

import com.mireto.realtimekit.utils.Result

/**
 * Every action is a suspend call that reports failure as a `HostError` inside `Result` instead of
 * throwing, so callers must inspect the returned value.
 */
interface IHostController {
    /**
     * Allow host to kick a peer from the meeting by remote peerId
     */
    suspend fun kickPeer(peerId: String): Result<Unit, HostError>

    /**
     * Allow host to kick all peer from the meeting
     */
    suspend fun kickAll(): Result<Unit, HostError>

    /**
     * Allow host to mute all participant in the meeting
     */
    suspend fun muteAllAudio(allowUnmute: Boolean? = null): Result<Unit, HostError>

    /**
     * Allow host to mute the video for all participant in the meeting
     */
    suspend fun muteAllVideo(): Result<Unit, HostError>

    /**
     * Allow host to mute a participant by remote peerId
     */
    suspend fun muteAudio(peerId: String): Result<Unit, HostError>

    /**
     * Allow host to mute the video of a participant by remote peerID
     */
    suspend fun muteVideo(peerId: String): Result<Unit, HostError>

    /**
     * Allow host to pin pinning a specific participant video in the meeting
     */
    suspend fun pinPeer(peerId: String): Result<Unit, HostError>

    /**
     * Allow host to remove a specific participant video from pinned state in the meeting
     */
    suspend fun unpinPeer(): Result<Unit, HostError>
}
