package com.mireto.realtimekit.featureflag

/**
 * Feature flag entity types used to target different entity types (Participant vs Peer).
 */
internal object RtkFeatureFlagEntity {
  /**
   * Participant identity entity.
   */
  const val PARTICIPANT: String = "PARTICIPANT"

  /**
   * Peer/device identity entity.
   */
  const val PEER: String = "PEER"

  /**
   * Client identity entity.
   */
  const val CLIENT: String = "CLIENT"
}
