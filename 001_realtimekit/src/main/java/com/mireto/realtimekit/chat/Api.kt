package com.mireto.realtimekit.chat

/**
 * Marks a member that belongs to the public chat API.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.BINARY)
internal annotation class Api
