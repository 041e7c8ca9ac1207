/*
 * A runtime exception that carries an error event id and an optional message.
 */
package com.mireto.realtimekit.socket.socketservice

class ErrorResponseException(
    val errorEvent: Int,
    override val message: String? = null,
) : RuntimeException(message)
