package com.mireto.realtimekit.media.sfu

/**
 * Derives per-layer simulcast FPS from the configured track FPS: a half, a third and a quarter of
 * it, with floors of 15, 10 and 8 so the lower layers stay usable at low capture rates
 * (e.g. 20 → 15, 10, 8).
 */
internal fun simulcastLayerFps(videoFrameRate: Int): SimulcastLayerFps =
    SimulcastLayerFps(
        fpsH = maxOf(15, videoFrameRate / 2),
        fpsQ = maxOf(10, videoFrameRate / 3),
        fps3q = maxOf(8, videoFrameRate / 4),
    )
