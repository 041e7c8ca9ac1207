/*
 * Internal value holder that carries only a peer id.
 */
package com.mireto.realtimekit.internal.callstats.models

internal data class AuthPayload(val peerId: String)
