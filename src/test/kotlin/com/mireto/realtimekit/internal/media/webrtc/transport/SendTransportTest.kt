/*
 * Checks the SDP offers a send transport builds as tracks are produced on it. A second local
 * PeerConnection plays the SFU. A collector on the transport's observer answers each Connect and
 * Produce event and feeds the answer back through externalObserver, so connect and produce can
 * complete. Every produce offer is recorded, then parsed with SdpSession to check one sendonly
 * section per track, an msid naming stream and track, and the codecs each section keeps.
 */
package com.mireto.realtimekit.internal.media.webrtc.transport

import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.UnifiedPlan
import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.sdp.SdpDirection
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.device.DeviceOptions
import com.mireto.realtimekit.internal.media.webrtc.device.MediaDevice
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.shepeliev.webrtckmp.MediaDevices
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.audioTracks
import com.shepeliev.webrtckmp.videoTracks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTransportTest {
    /**
     * Discards every trace so the test output holds only assertions.
     */
    private val logger = object : IMediaClientLogger {
        override fun traceLog(message: String) = Unit
        override fun traceWarning(message: String) = Unit
        override fun traceError(message: String) = Unit
        override fun traceError(message: String, throwable: Throwable) = Unit
    }

    /** The SFU's side: a peer that answers each offer of the transport. */
    private suspend fun PeerConnection.answer(offer: SessionDescription): SessionDescription {
        // Sets the offer, then creates and sets the answer locally before returning it, so this
        // peer holds a full offer and answer for each round.
        setRemoteDescription(offer)
        return createAnswer(OfferAnswerOptions()).also { setLocalDescription(it) }
    }

    @Test
    fun sendTransportOffersOneSendOnlySectionPerProducedTrack() = runBlocking {
        // Main is replaced for the test and restored in finally, so the test dispatcher does not
        // stay in place afterwards.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val device = MediaDevice(
                MediaNodeType.HIVE, DeviceOptions(factory = UnifiedPlan.createFactory(logger, MediaNodeType.HIVE)), scope, logger,
            )
            val transport = device.createSendTransport(TransportOptions(iceServers = emptyList()))
            transport.init()
            val sfu = PeerConnection(RtcConfiguration())
            val offers = mutableListOf<SessionDescription>()
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
            // collecting when connect emits Connect.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                transport.observer.collect { data ->
                    when (val event = data.event) {
                        is SfuMediaEvents.Connect ->
                            transport.externalObserver.emit(SfuEmitData(SfuMediaEvents.ConnectAnswer(sfu.answer(event.sdp))))
                        is SfuMediaEvents.Produce -> {
                            val offer = event.map["offer"] as SessionDescription
                            offers += offer
                            // Producer ids count up with the offers: the first produce gets
                            // producer-1 and the second producer-2.
                            val answer = mapOf("answer" to sfu.answer(offer), "producerId" to "producer-${offers.size}")
                            transport.externalObserver.emit(SfuEmitData(SfuMediaEvents.ProduceAnswer(answer)))
                        }
                        else -> Unit
                    }
                }
            }
            transport.connect()

            val stream = MediaDevices.getUserMedia { audio(true); video { } }
            val mic = transport.produce(
                ProducerOptions(stream.audioTracks.first(), stream, null, listOf(CodecOptions("opus", null)), null, null, null, null),
            )
            val cam = transport.produce(
                ProducerOptions(stream.videoTracks.first(), stream, null, listOf(CodecOptions("VP8", null)), null, null, null, null),
            )

            // Only sections with an msid belong to produced tracks; msid reads as the stream id, a
            // space, then the track id, in produce order.
            val sections = SdpSession(offers.last().sdp).media.filter { it.msid != null }
            assertEquals(
                listOf("audio" to "${stream.id} ${mic.track.id}", "video" to "${stream.id} ${cam.track.id}"),
                sections.map { it.mline?.type to it.msid },
            )
            assertEquals(listOf(SdpDirection("sendonly"), SdpDirection("sendonly")), sections.map { it.direction })
            // Each produce offer keeps only the asked codec in the section of the track it adds.
            val ownSections = offers.mapIndexed { i, offer -> SdpSession(offer.sdp).media.filter { it.msid != null }[i] }
            // The i-th offer's own track is its i-th msid section, because each produce adds one:
            // index 0 in the mic offer, index 1 in the cam offer.
            assertEquals(listOf(listOf("opus"), listOf("VP8")), ownSections.map { s -> s.rtp.map { it.codec } })
            // Asked for two codecs, the section keeps the last one with its own feedback and fmtp lines.
            val second = MediaDevices.getUserMedia { video { } }
            val codecs = listOf(CodecOptions("VP8", null), CodecOptions("H264", null))
            // A third produce asks for VP8 and then H264 on a new stream.
            transport.produce(ProducerOptions(second.videoTracks.first(), second, null, codecs, null, null, null, null))
            val h264 = SdpSession(offers.last().sdp).media.filter { it.msid != null }[2]
            assertEquals(listOf("H264"), h264.rtp.map { it.codec })
            // Every rtcp-fb and fmtp line must name the one payload type that remains; rtcp-fb
            // payloads go through toLong so that distinct compares like with like.
            assertEquals(listOf(h264.rtp[0].payload), (h264.rtcpFb.map { it.payload.toLong() } + h264.fmtp.map { it.payload }).distinct())
            // profile-level-id is an H264 fmtp parameter, so the single fmtp line kept is H264's
            // own.
            assertTrue(h264.rtcpFb.isNotEmpty() && h264.fmtp.single().config.contains("profile-level-id"))
            assertEquals(true, transport.isCurrentlyConnected())
        } finally {
            // Cancelling the scope stops the collector, which would otherwise keep running after
            // the test.
            scope.cancel()
            Dispatchers.resetMain()
        }
    }
}
