/*
 * Read-only input for one consumer-creation task, naming the remote producer, its peer and
 * transport, and the track and stream to receive. It also holds the kind, mime type, paused and
 * screen-share flags, and app data. ConsumerCreationTaskException holds an instance of it.
 */
package com.mireto.realtimekit.internal.media.webrtc.consumer

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.shepeliev.webrtckmp.MediaStreamTrackKind

class ConsumerCreationTaskOptions(
    internal val consumerId: ConsumerId,
    internal val trackId: String,
    internal val streamId: String,
    internal val screenShare: Boolean,
    internal val paused: Boolean,
    internal val kind: MediaStreamTrackKind,
    internal val producingPeerId: String,
    internal val producingTransportId: String,
    internal val mimeType: String,
    internal val producerId: ProducerId,
    internal val appData: Map<String,Any>
){
    /**
     * String fields appear quoted and the others unquoted.
     */
    override fun toString(): String{
        return "ConsumerCreationTaskOptions(consumerId=$consumerId, trackId='$trackId', streamId='$streamId', screenShare=$screenShare, paused=$paused, kind=$kind, producingPeerId='$producingPeerId', producingTransportId='$producingTransportId', mimeType='$mimeType', producerId=$producerId, appData=$appData)"
    }
}
