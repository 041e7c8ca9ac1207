/*
 * Declares an empty abstract base type with no members for payload models to extend.
 */
package com.mireto.realtimekit.socket.events.payloadmodel

public abstract class BasePayloadModel
