package com.mireto.realtimekit.ai

import com.mireto.realtimekit.events.ExternalEventListener

/**
 * Event listener for AI transcription events.
 */
interface RtkAiEventListener : ExternalEventListener {
    /** Fired for both partial and final transcript packets. */
    fun onTranscript(transcriptionData: RtkTranscriptionData) {}
}
