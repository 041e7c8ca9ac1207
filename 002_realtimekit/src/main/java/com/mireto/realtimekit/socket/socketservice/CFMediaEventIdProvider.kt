/*
 * Media event ids use base 3 shl 24, so PRODUCE maps to 0x03000002.
 */
package com.mireto.realtimekit.socket.socketservice

class CFMediaEventIdProvider : MediaSocketEventIdProvider(
    (3 shl 24)
)
