/*
 * Pairs a nullable producer id with a nullable peer id, each defaulting to an empty string.
 */
package com.mireto.realtimekit.internal.callstats.models

internal data class ConsumerPeerIdValue(val producerId: String? = "", val peerId: String? = "")
