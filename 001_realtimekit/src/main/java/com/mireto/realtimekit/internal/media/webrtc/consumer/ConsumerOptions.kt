/*
 * Constructor input for Consumer. The id and track are nullable here, but Consumer rejects null
 * for either. Consumer treats a null paused or reuseTrack as false, and ssrc stays null unless
 * given. Because paused and mimeType are var, they can be changed after construction.
 */
package com.mireto.realtimekit.internal.media.webrtc.consumer

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind

class ConsumerOptions(
    internal val id: ConsumerId?,
    internal val producerId: ProducerId,
    internal val producingPeerId: String,
    internal val producingTransportId: String,
    internal val kind: MediaStreamTrackKind,
    internal var paused: Boolean?,
    internal var mimeType: String?,
    internal val appData: Map<String,Any>?,
    internal val localId: String,
    internal val handler: HandlerInterface,
    internal val track: MediaStreamTrack?,
    internal val reuseTrack: Boolean? = null,
    internal val ssrc: Long? = null,
    ) {
    /**
     * Prints every property, so the handler and track appear through their own toString.
     */
    override fun toString(): String{
        return "ConsumerOptions(id=$id, producerId=$producerId, producingPeerId='$producingPeerId', producingTransportId='$producingTransportId', kind=$kind, paused=$paused, mimeType=$mimeType, appData=$appData, localId='$localId', handler=$handler, track=$track, reuseTrack=$reuseTrack, ssrc=$ssrc)"
    }
}
