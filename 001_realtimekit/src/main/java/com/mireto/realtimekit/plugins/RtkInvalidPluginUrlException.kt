/*
 * Thrown when a plugin config URL lacks an http(s) scheme.
 */
package com.mireto.realtimekit.plugins

class RtkInvalidPluginUrlException(
    url: String
) : Exception("RtkClientPluginConfig.url must use the https:// or http:// scheme, got: $url")
