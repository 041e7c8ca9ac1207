/*
 * Carries a send's result: the sender's MID, plus the offer SDP and callback that any handler
 * result holds.
 */
package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.SessionDescription

/**
 * The same offerSdp and callback values are both overridden here and passed to the parent
 * constructor.
 */
class HandlerSendResult(

    /**
     * Media ID (MID) of the sender.
     */
    internal val mid: String,

    override val offerSdp: SessionDescription,
    override val callback: suspend (SessionDescription) -> Any?,
) : GenericHandlerResult(offerSdp, callback)
