/*
 * Keeps an in-memory transcript list for a meeting, fed from two sources: a one-off fetch of the
 * active transcript over the API and live TRANSCRIPT socket packets. Both sources pass each CSV
 * line through parseCsvLine, which builds an RtkTranscriptionData with a fresh random id. Live
 * packets go through handleTranscriptProto, which folds a peer's repeated partial packets into one
 * list entry and notifies listeners through the event emitter. start must run before packets can
 * arrive, and stop removes the same listener instance that start registered.
 */
package com.mireto.realtimekit.ai

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import socket.ai.MeetingTranscript

/**
 * AiController - Manages AI transcription data.
 */
internal class AiController(
    private val socketService: SocketService,
    private val apiClient: IApiClient,
    private val scope: CoroutineScope,
    private val transcriptionEnabled: Boolean,
    private val eventEmitter: EventEmitter<RtkAiEventListener>
) {
    /**
     * Partial transcripts are keyed by [RtkTranscriptionData.peerId]: a new packet
     * replaces the peer's pending partial entry, otherwise it is appended.
     */
    private val _transcripts = WriteHeavyMutableList<RtkTranscriptionData>()
    val transcripts: List<RtkTranscriptionData> get() = _transcripts.toSafeList()

    fun start() {
        // Subscribing happens whatever transcriptionEnabled is; only the history fetch depends on
        // it.
        socketService.subscribe(RoomSocketEvent.TRANSCRIPT.id, transcriptListener)

        if (transcriptionEnabled) {
            // Launched on the given scope so start returns without waiting for the network call.
            scope.launch { fetchHistoricalTranscripts() }
        }
    }

    fun stop() {
        socketService.unsubscribe(RoomSocketEvent.TRANSCRIPT.id, transcriptListener)
    }

    private suspend fun fetchHistoricalTranscripts() {
        // A thrown error is logged and a null response simply returns; in both cases the list is
        // left as it was.
        val data = try {
            apiClient.getActiveTranscript()
        } catch (e: Exception) {
            RtkLogger.error("AiController: error fetching active transcript", e)
            return
        } ?: return

        // Blank lines are dropped and malformed ones yield null from parseCsvLine, so one bad line
        // is skipped without losing the rest; every history entry is marked final.
        val parsed = data.lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { parseCsvLine(it, isPartial = false) }

        // The fetch runs while the socket listener is already subscribed, so live entries added
        // earlier stay ahead of these history entries.
        _transcripts.addAll(parsed.toList())
    }

    /**
     * Kept in a field so stop can pass the same object to unsubscribe.
     */
    private val transcriptListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // A null payload, or one that fails proto decoding, is logged where needed and
            // ignored.
            val data = payload ?: return
            val transcript = try {
                MeetingTranscript.ADAPTER.decode(data)
            } catch (e: Exception) {
                RtkLogger.error("AiController: failed to decode MeetingTranscript proto", e)
                return
            }
            handleTranscriptProto(transcript)
        }
    }

    private fun handleTranscriptProto(proto: MeetingTranscript) {
        if (proto.transcript.isBlank()) {
            RtkLogger.warn("AiController: received empty transcript payload")
            return
        }
        val data = parseCsvLine(proto.transcript, proto.is_partial) ?: return

        // Only a partial entry from the same peer is replaced, and the new data keeps that entry's
        // id so listeners can match it. Example: a partial "hel" from p1 stored with id A, then a
        // final "hello" from p1, leaves entry A holding "hello" with isPartialTranscript false,
        // and p1's next packet is appended as a new entry.
        val existing = _transcripts.updateFirst(
            predicate = { it.peerId == data.peerId && it.isPartialTranscript },
            transform = { old -> data.copy(id = old.id) }
        )

        // No partial entry to replace, so the packet becomes a new entry and listeners receive it
        // as parsed.
        if (existing == null) {
            _transcripts.add(data)
            eventEmitter.emitEvent { it.onTranscript(data) }
        } else {
            // Listeners receive the value updateFirst returned for the replaced entry.
            eventEmitter.emitEvent { it.onTranscript(existing) }
        }
    }

    companion object {
        /**
         * Parses a 6-field transcript line with a Unix-second timestamp:
         *   `timestamp,peer_id,user_id,custom_participant_id,name,transcript`
         */
        @OptIn(ExperimentalUuidApi::class)
        internal fun parseCsvLine(line: String, isPartial: Boolean): RtkTranscriptionData? {
            // limit = 6 keeps commas inside the transcript text in the last field, e.g.
            // `5,p1,u1,c1,Ann,hi, there` gives the transcript `hi, there`.
            val parts = line.split(",", limit = 6)
            if (parts.size < 6) {
                RtkLogger.warn("AiController: malformed transcript CSV line (${parts.size} fields, expected 6)")
                return null
            }
            // Each field is trimmed and then loses one pair of surrounding double quotes, only
            // when both ends have one.
            val timestampSec = parts[0].trim().removeSurrounding("\"").toLongOrNull() ?: run {
                RtkLogger.warn("AiController: non-numeric timestamp in CSV: ${parts[0]}")
                return null
            }

            // Random ID; replacing a partial entry keeps the existing entry's ID.
            val stableId = Uuid.random().toString()
            // The timestamp goes from seconds to milliseconds, e.g. 1700000000 becomes
            // 1700000000000.
            return RtkTranscriptionData(
                id = stableId,
                name = parts[4].trim().removeSurrounding("\""),
                peerId = parts[1].trim().removeSurrounding("\""),
                userId = parts[2].trim().removeSurrounding("\""),
                customParticipantId = parts[3].trim().removeSurrounding("\""),
                transcript = parts[5].trim().removeSurrounding("\""),
                isPartialTranscript = isPartial,
                timestamp = timestampSec * 1000L
            )
        }
    }
}
