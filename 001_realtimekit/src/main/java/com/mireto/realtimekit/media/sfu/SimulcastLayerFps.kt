package com.mireto.realtimekit.media.sfu

/** Per-layer frame rates for the simulcast encodings. */
data class SimulcastLayerFps(
    val fpsH: Int,
    val fpsQ: Int,
    val fps3q: Int,
)
