package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer

/** What to do with a producer that already exists when a track is shared. */
private sealed class ExistingProducerAction {

  /** Leave the existing producer as it is. */
  object None : ExistingProducerAction()

  /** Remove the existing producer. */
  object Remove : ExistingProducerAction()

  /** Replace the track on the given producer. */
  data class ReplaceTrack(val producer: Producer) : ExistingProducerAction()
}
