package com.mireto.realtimekit.ai

/**
 * Public interface for AI transcription features.
 *
 * Register [RtkAiEventListener] for real-time updates.
 */
class RtkAi internal constructor(
    internal val aiController: AiController
) {
    /** Full transcript history for the meeting. */
    val transcripts: List<RtkTranscriptionData> get() = aiController.transcripts
}
