package com.mireto.realtimekit.internal.media

/**
 * Codec selection entry; a null parameters list means no fmtp parameters are supplied.
 */
class CodecOptions(

    internal val name: String,

    /**
     * If provided, parameters for codec's fmtp.
     */
    internal val parameters: List<String>?,

)
