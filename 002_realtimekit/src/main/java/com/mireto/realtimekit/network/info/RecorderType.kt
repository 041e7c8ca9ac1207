/*
 * Lists three recorder kinds: none, recorder and livestreamer.
 */
package com.mireto.realtimekit.network.info

enum class RecorderType {
    NONE,
    RECORDER,
    LIVESTREAMER
}
