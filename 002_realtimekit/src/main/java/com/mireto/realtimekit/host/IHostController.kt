package com.mireto.realtimekit.host

import com.mireto.realtimekit.utils.Result

/**
 * Each call returns a Result in place of throwing, carrying a HostError when the host lacks the
 * permission.
 */
interface IHostController {
    /**
     * Unpin the pinned participant.
     * **/
    suspend fun unpinPeer(): Result<Unit, HostError>

    /**
     * Pin the peer.
     * **/
    suspend fun pinPeer(peerId:String):Result<Unit, HostError>

    /**
     * Mute the peer's video.
     * **/
    suspend fun muteVideo(peerId: String) : Result<Unit, HostError>

    /**
     * Mute all peers video.
     * **/
    suspend fun muteAllVideo() : Result<Unit, HostError>

    /**
     * Mute the peer's audio.
     * **/
    suspend fun muteAudio(peerId: String) : Result<Unit, HostError>

    /**
     * Mute all peers audio.
     * **/
    suspend fun muteAllAudio(allowUnmute: Boolean? = null) : Result<Unit, HostError>

    /**
     * Kick a peer.
     * **/
    suspend fun kickPeer(peerId: String) : Result<Unit, HostError>

    /**
     * Kick all peers.
     * **/
    suspend fun kickAll() : Result<Unit, HostError>
}
