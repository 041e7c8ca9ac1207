/*
 * Names the four producer roles and derives one from a state.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

public enum class ProducerType {
    CAM,
    MIC,
    SCREENSHARE_VIDEO,
    SCREENSHARE_AUDIO,
    ;

    public companion object {
        /**
         * Kind picks video or audio and screenShare picks the variant, so audio plus screenShare
         * gives SCREENSHARE_AUDIO; any other kind throws IllegalStateException.
         */
        internal fun fromState(state: ProducerState): ProducerType =
            when (state.kind) {
                "video" -> if (state.screenShare) SCREENSHARE_VIDEO else CAM
                "audio" -> if (state.screenShare) SCREENSHARE_AUDIO else MIC
                else -> error("Unknown producer type: ${state.kind}")
            }
    }
}
