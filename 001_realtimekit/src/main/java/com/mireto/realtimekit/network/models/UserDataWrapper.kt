/*
 * Response envelope with a success flag; data and error default to null when absent.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapper(
    val success: Boolean,
    val data: UserDetailsResponse? = null,
    val error: ApiError? = null
)
