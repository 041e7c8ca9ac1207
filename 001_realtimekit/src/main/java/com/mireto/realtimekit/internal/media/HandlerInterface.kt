package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpReceiver
import com.shepeliev.webrtckmp.RtpTransceiver

/**
 * Handles handling PeerConnection.
 */
abstract class HandlerInterface {

    // Map of RTC Transceivers indexed by MID.
    internal val mapMidTransceiver = mutableMapOf<String, RtpTransceiver>()

    // Map of RTP Receivers indexed by MID.
    internal val mapMidReceiver = mutableMapOf<String, RtpReceiver>()

    /**
     * Handler's name.
     */
    internal abstract val name: String

    /**
     * Peer connection object.
     */
    internal abstract val pc: PeerConnection

    /**
     * Cleans up the RTCPeerConnection
     */
    internal abstract fun close()

    /**
     * Creates the PeerConnection.
     */
    internal abstract suspend fun init(options: HandlerRunOptions)

    /**
     * Creates a SDP Offer. Retrieves and returns offer SDP.
     */
    internal abstract suspend fun connect(): GenericHandlerResult

    /**
     * Updates the ICE servers in the PeerConnection.
     */
    internal abstract suspend fun updateIceServers(iceServers: List<IceServer>)

    /**
     * Restarts ICE.
     */
    internal abstract suspend fun restartIce(): GenericHandlerResult

    /**
     * Gets the transport stats.
     */
    internal abstract suspend fun getTransportStats(): RtcStatsReport

    /**
     * Sends the given track.
     */
    internal abstract suspend fun send(options: HandlerSendOptions): HandlerSendResult

    /**
     * Stops sending the given track.
     */
    internal abstract suspend fun stopSending(localId: String): GenericHandlerResult

    /**
     * Deactivates the sender of the given track.
     */
    internal abstract suspend fun deactivateSender(localId: String)

    /**
     * Replaces the sender's track with a new one.
     */
    internal abstract suspend fun replaceTrack(localId: String, track: MediaStreamTrack?)

    /**
     * Sets the maximum spatial layer for the sender.
     */
     internal abstract suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long)

    /**
     * Sets the RTP parameters for the sender.
     */
    internal abstract suspend fun setRtpEncodingParameters(localId: String, params: Any)

    /**
     * Gets the stats of the sender.
     */
    internal abstract suspend fun getSenderStats(localId: String): RtcStatsReport

    /**
     * Stops receiving the given track.
     */
    internal abstract suspend fun stopReceiving(localId: String): GenericHandlerResult

    /**
     * Pauses receiving the given track.
     */
    internal abstract suspend fun pauseReceiving(localId: String): GenericHandlerResult

    /**
     * Resumes receiving the given track.
     */
    internal abstract suspend fun resumeReceiving(localId: String): GenericHandlerResult

    /**
     * Gets the stats of the receiver.
     */
    internal abstract suspend fun getReceiverStats(localId: String): RtcStatsReport
}
