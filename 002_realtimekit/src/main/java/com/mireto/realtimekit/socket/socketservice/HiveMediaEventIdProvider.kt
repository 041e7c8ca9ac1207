/*
 * Media event ids use base 1 shl 24, so CONSUME becomes 0x01000003.
 */
package com.mireto.realtimekit.socket.socketservice

class HiveMediaEventIdProvider : MediaSocketEventIdProvider(
    (1 shl 24)
)
