/*
 * Runs a loopback connectivity test between two in-process WebRTC peer connections built from one
 * configuration. Start() creates both peers, opens a data channel on the first and runs the
 * offer/answer exchange inline, then arms a timeout timer. ICE candidates gathered on each peer
 * are screened by a filter before being handed to closures. Once the first channel opens, the two
 * channels trade a fixed greeting and reply. Every outcome closes both peers and reports through
 * either the done or the failed callback.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.ParsedIceCandidate
import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.shepeliev.webrtckmp.DataChannel
import com.shepeliev.webrtckmp.IceCandidate
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.onDataChannel
import com.shepeliev.webrtckmp.onIceCandidate
import com.shepeliev.webrtckmp.onIceConnectionStateChange
import com.shepeliev.webrtckmp.onIceGatheringState
import com.shepeliev.webrtckmp.onRemovedIceCandidates
import com.shepeliev.webrtckmp.onSignalingStateChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.coroutineContext

/**
 * Subclasses supply the test type and may override the open channel callbacks; filter decides
 * which gathered candidates are passed on, and defaults to accepting all of them.
 */
internal abstract class CallTest(private val config: RtcConfiguration, private val filter: (IceCandidate) -> Boolean = noFilter, private val done: suspend (Any) -> Unit, private val failed: suspend (String) -> Unit, private val testType: String, private val coroutineScope: CoroutineScope, private val logger: Logger) {

    lateinit var pc1: PeerConnection
    lateinit var pc2: PeerConnection
    lateinit var ch1: DataChannel
    lateinit var ch2: DataChannel
    /**
     * Stays noFilter until createDataChannels copies filter in, so any candidate raised before
     * that point is passed on unfiltered.
     */
    private var iceCandidateFilter: (IceCandidate) -> Boolean = noFilter
    private lateinit var testTimerJob: Job

    /**
     * Runs for every candidate pc1 gathers; a rejected candidate is only logged and dropped.
     */
    private val onIceCandidatePC1 = { data: IceCandidate ->
        logger.debug("Found ICE Candidate for PC1")
        logger.debug("Ice Candidate Filter: $iceCandidateFilter")
        if(iceCandidateFilter(data)) {
            coroutineScope.launch(block = CallTestOnIceCandidatePC1Closure1x1(this, data))
            logger.debug("Added ice candidate in PC2")
        }
    }

    private val onIceCandidatePC2 = { data: IceCandidate ->
        logger.debug("Found ICE Candidate for PC2")

        if(iceCandidateFilter(data)) {
            coroutineScope.launch(block = CallTestOnIceCandidatePC2Closure1x1(this, data))
            logger.debug("Added ice candidate in PC1")
        }
    }

    /**
     * Ends the exchange on pc1's side: the reply must equal "Duniyaa" exactly, or the test fails
     * with both texts in the message.
     */
    private val onMessageDC1: suspend (ByteArray) -> Unit = { buffer: ByteArray ->
        val msg = buffer.decodeToString()

        logger.debug("Received message from Data Channel 2: $msg")

        if (msg == "Duniyaa") {
            logger.debug("Data successfully transmitted between peers")
            testComplete(TestResult(true))
        } else {
            val errorMsg = "Invalid data transmitted, expected: Duniyaa, received: $msg"
            testFailed(errorMsg)
        }
    }

    /**
     * Must run after both peers exist and before the offer, so the channel is part of the
     * negotiated session.
     */
    private fun createDataChannels() {

        iceCandidateFilter = filter

        val channelLabel = "sendDataChannel_$testType"
        ch1 = pc1.createDataChannel(channelLabel)!!
        handle(ch1, onOpenDC1, onMessageDC1)

        logger.debug("Data Channel 1 set!")
    }

    /**
     * Open so subclasses can replace it; start() runs after construction, so createDataChannels
     * picks up an overriding value.
     */
    open val onOpenDC1: () -> Unit = {
        logger.debug("Data Channel 1 Open: ${ch1.readyState}")
        val data = "Namastey Duniyaa".encodeToByteArray()
        ch1.send(data)
        logger.debug("Sending Namastey Duniyaa from data channel 1")
    }

    /**
     * Receives the greeting on pc2's channel; only an exact match triggers the reply on ch2, which
     * onMessageDC1 then checks.
     */
    open val onMessageDC2: suspend (ByteArray) -> Unit = { buffer: ByteArray ->
        val message = buffer.decodeToString()
        logger.debug("Received message from Data Channel 1: $message")

        if (message == "Namastey Duniyaa") {
            val response = "Duniyaa".encodeToByteArray()
            logger.debug("Sending Duniyaa from data channel 1")
            ch2.send(response)
        } else {
            val errorMsg = "Invalid data transmitted, expected: \"Namastey Duniyaa\", received: $message"
            testFailed(errorMsg)
        }
    }

    /**
     * Installed only on pc2, so ch2 is assigned here before its message handler is registered and
     * before onMessageDC2 can touch it.
     */
    private val onDataChannelPC2 = { dataChannel: DataChannel ->
        ch2 = dataChannel
        handle(ch2, null, onMessageDC2)
        logger.debug("Data Channel 2 set!")
    }

    /**
     * The offer and answer suspend inline, so the timeout window starts only after signalling
     * completes.
     */
    private suspend fun establishConnection(timeout: Long = 10000) {
        createDataChannels()

        pc1.createOffer(OfferAnswerOptions()).let { onCreateSuccessPC1(it) }
        logger.debug("PC1 Creating Offer")

        // The timer runs in GlobalScope, so cancelling coroutineScope does not stop it; only
        // testComplete or testFailed cancel it.
        testTimerJob = GlobalScope.launch(block = CallTestEstablishConnectionClosure2(timeout, this))
    }

    /**
     * Order matters: pc1 applies its offer locally before pc2 takes it as remote, and pc2 can only
     * answer once a remote offer is set.
     */
    private val onCreateSuccessPC1: suspend (SessionDescription) -> Unit = { sessionDescription: SessionDescription ->
        logger.debug("PC1 SDP on create succeeded!")
        pc1.setLocalDescription(sessionDescription)
        logger.debug("PC1 has set the local description!")
        pc2.setRemoteDescription(sessionDescription)
        logger.debug("PC2 has set the remote description!")
        pc2.createAnswer(OfferAnswerOptions()).let { onCreateSuccessPC2(it) }
        logger.debug("PC2 Creating Answer")
    }

    /**
     * Completes negotiation: pc1 takes the answer as remote and pc2 adopts it as local.
     */
    private val onCreateSuccessPC2: suspend (SessionDescription) -> Unit = { sessionsDesc: SessionDescription ->
        logger.debug("PC2 SDP on create succeeded!")

        pc1.setRemoteDescription(sessionsDesc)
        logger.debug("PC1 has set the remote description!")
        pc2.setLocalDescription(sessionsDesc)
        logger.debug("PC2 has set the local description!")
    }


    suspend fun start(timeout: Long) {
        pc1 = makePeerConnection(this.config, this.onIceCandidatePC1, null)
        logger.debug("Made Peer Connection 1")
        pc2 = makePeerConnection(config, this.onIceCandidatePC2, onDataChannelPC2)
        logger.debug("Made Peer Connection 2")
        establishConnection(timeout)
    }

    private fun makePeerConnection(
        config: RtcConfiguration,
        onIceCandidateCallback: (IceCandidate) -> Unit,
        onDataChannelCallback: ((DataChannel) -> Unit)?
    ): PeerConnection {
        val pc = PeerConnection(config)
        handle(pc, onIceCandidateCallback, onDataChannelCallback)
        return pc
    }

    /**
     * Like testComplete, this cancels the timer job, unless it is running inside that job.
     */
    internal suspend fun testFailed(error: String) {
        logger.info("Test failed: $error")
        // Cancelling the current coroutine's own job could make the suspending failed call end
        // with a CancellationException.
        if (::testTimerJob.isInitialized && coroutineContext[Job] !== testTimerJob) {
            testTimerJob.cancel()
        }
        close()
        failed(error)
    }

    suspend fun testComplete(data: Any) {
        // Reads the lateinit timer without a check, so calling this before establishConnection has
        // stored the job throws.
        testTimerJob.cancel()
        close()
        done(data)
    }

    private fun close() {
        pc1.close()
        pc2.close()
    }

    /**
     * Every flow is collected in coroutineScope, so collectors live as long as that scope, not
     * just until close().
     */
    private fun handle(pc: PeerConnection, onIceCandidateCallback: (IceCandidate) -> Unit, onDataChannelCallback: ((DataChannel) -> Unit)?) {
        pc.onIceCandidate.onEach(CallTestHandleClosure(onIceCandidateCallback)).launchIn(coroutineScope)
        pc.onDataChannel.onEach(CallTestHandleClosure2(onDataChannelCallback)).launchIn(coroutineScope)
        pc.onSignalingStateChange.onEach { signalingState ->
            logger.debug("On Signaling Change: $signalingState")
        }.launchIn(coroutineScope)
        pc.onIceConnectionStateChange.onEach { iceConnectionState ->
            logger.debug("On Ice Connection Change: $iceConnectionState")
        }.launchIn(coroutineScope)
        pc.onIceGatheringState.onEach { iceGatheringState ->
            logger.debug("On Ice Gathering Change: $iceGatheringState")
        }.launchIn(coroutineScope)
        pc.onRemovedIceCandidates.onEach { removedIceCandidates ->
            logger.debug("On Removed Ice Candidates: $removedIceCandidates")
        }.launchIn(coroutineScope)
    }

    /**
     * The open callback may be null; pc2's channel passes none because only ch1 starts the
     * exchange.
     */
    private fun handle(pc: DataChannel, onOpenCallback: (() -> Unit)?, onMessageCallback: suspend (ByteArray) -> Unit) {
        pc.onMessage.onEach(CallTestHandleClosure7(onMessageCallback)).launchIn(coroutineScope)
        pc.onOpen.onEach(CallTestHandleClosure8(onOpenCallback)).launchIn(coroutineScope)
    }

}

/**
 * Parsing starts after "candidate:"; if that prefix is missing, indexOf gives -1, so the substring
 * starts at index 9.
 */
fun parseIceCandidate(iceCandidate: IceCandidate): ParsedIceCandidate {
    val candidate = iceCandidate.candidate
    val candidateStr = "candidate:"
    val pos = candidate.indexOf(candidateStr) + candidateStr.length
    val temp = candidate.substring(pos)
    // Space-separated fields: 2 = protocol, 4 = address, 7 = candidate type
    val split = temp.split(" ")
    return ParsedIceCandidate(
        split[7],
        split[2],
        split[4],
    )
}

/**
 * Filters for the filter parameter; each one except noFilter parses the candidate string on every
 * call.
 */
val noFilter: (IceCandidate) -> Boolean = { _ -> true }
val isHost: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "host" }
val isReflexive: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "srflx" }
val isRelay: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "relay" }
/**
 * Accepts srflx, relay and any other non-host type, unlike the three exact-match filters above.
 */
val isNotHostCandidate: (IceCandidate) -> Boolean = { parseIceCandidate(it).type != "host" }
