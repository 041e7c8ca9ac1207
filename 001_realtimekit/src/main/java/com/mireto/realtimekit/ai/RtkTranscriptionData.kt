/*
 * Holds one transcript line for a participant as an immutable value, with value behaviour written
 * out by hand: copy, equals, hashCode and toString all cover the same eight properties.
 * AiController uses copy to carry an old entry's id onto a newer packet.
 */
package com.mireto.realtimekit.ai

/**
 * AI transcription data for a participant.
 */
class RtkTranscriptionData(
    val id: String,
    val name: String,
    val peerId: String,
    val userId: String,
    val customParticipantId: String,
    val transcript: String,
    val isPartialTranscript: Boolean,
    val timestamp: Long
) {
    /**
     * Builds a new instance in which each argument left out takes this object's value, so copy(id
     * = x) changes only the id.
     */
    internal fun copy(
        id: String = this.id,
        name: String = this.name,
        peerId: String = this.peerId,
        userId: String = this.userId,
        customParticipantId: String = this.customParticipantId,
        transcript: String = this.transcript,
        isPartialTranscript: Boolean = this.isPartialTranscript,
        timestamp: Long = this.timestamp
    ): RtkTranscriptionData = RtkTranscriptionData(
        id, name, peerId, userId, customParticipantId, transcript, isPartialTranscript, timestamp
    )

    /**
     * Equal only when all eight properties match, id included, so two packets with the same text
     * but different random ids are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtkTranscriptionData) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (peerId != other.peerId) return false
        if (userId != other.userId) return false
        if (customParticipantId != other.customParticipantId) return false
        if (transcript != other.transcript) return false
        if (isPartialTranscript != other.isPartialTranscript) return false
        if (timestamp != other.timestamp) return false
        return true
    }

    /**
     * Combines the same eight properties as equals, with multiplier 31, so equal instances give
     * equal hashes; integer overflow just wraps.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + peerId.hashCode()
        result = result * 31 + userId.hashCode()
        result = result * 31 + customParticipantId.hashCode()
        result = result * 31 + transcript.hashCode()
        result = result * 31 + isPartialTranscript.hashCode()
        result = result * 31 + timestamp.hashCode()
        return result
    }

    /**
     * Includes every property, the full transcript text among them.
     */
    override fun toString(): String =
        "RtkTranscriptionData(id=$id, name=$name, peerId=$peerId, userId=$userId" +
            ", customParticipantId=$customParticipantId, transcript=$transcript" +
            ", isPartialTranscript=$isPartialTranscript, timestamp=$timestamp)"
}
