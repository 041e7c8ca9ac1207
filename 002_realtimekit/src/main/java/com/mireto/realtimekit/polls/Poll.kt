package com.mireto.realtimekit.polls

/**
 * Its constructor is internal, so only this module can build a poll, and the annotation gives copy
 * that same visibility.
 */
@ConsistentCopyVisibility
data class Poll internal constructor(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<PollOption>,
    val voted: List<String>,
){
    /**
     * Options are flattened through their own toMap, and the result is an unordered HashMap.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf("id" to id, "question" to question, "anonymous" to anonymous, "hideVotes" to hideVotes, "createdBy" to createdBy, "options" to options.map{it.toMap()}, "voted" to voted)
    }

}
