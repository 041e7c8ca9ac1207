/*
 * Holds three boolean flags marking a participant as recorder or hidden, in ordinary or webinar
 * form.
 */
package com.mireto.realtimekit

data class ParticipantFlags(
  val recorder: Boolean,
  val hiddenParticipant: Boolean,
  val webinarHiddenParticipant: Boolean,
)
