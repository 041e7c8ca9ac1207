package com.mireto.realtimekit.utils

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * A class used to generate a unique Peer Id
 */
internal class PeerIdGenerator @OptIn(ExperimentalUuidApi::class) constructor() {
    /**
     * Generates a unique Peer Id and returns it
     */
    @OptIn(ExperimentalUuidApi::class)
    fun generate(): String = Uuid.random().toString().lowercase()
}
