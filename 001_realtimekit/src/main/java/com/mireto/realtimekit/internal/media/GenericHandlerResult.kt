package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.SessionDescription

/**
 * Open so send results can extend it; callback applies the offer as local description.
 */
open class GenericHandlerResult(

    /**
     * SDP Offer.
     */
    internal open val offerSdp: SessionDescription,

    /**
     * Callback to set the Local Description (Offer).
     */
    internal open val callback: suspend (SessionDescription) -> Any?,

)
