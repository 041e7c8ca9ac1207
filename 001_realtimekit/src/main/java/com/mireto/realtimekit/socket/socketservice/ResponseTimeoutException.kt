package com.mireto.realtimekit.socket.socketservice

/**
 * Thrown by a socket request when no response arrived within its timeout.
 */
class ResponseTimeoutException(message: String) : Exception(message)
