/*
 * Contract shared by error types: a numeric code plus a message.
 */
package com.mireto.realtimekit.errors

interface RtkError {

    val code: Int

    val message: String
}
