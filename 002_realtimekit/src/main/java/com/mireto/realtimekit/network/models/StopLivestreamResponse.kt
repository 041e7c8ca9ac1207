/*
 * Serializable wrapper nesting StopLivestreamData under a nullable data field that defaults to
 * null.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLivestreamResponse(
    val data: StopLivestreamData?=null
)
