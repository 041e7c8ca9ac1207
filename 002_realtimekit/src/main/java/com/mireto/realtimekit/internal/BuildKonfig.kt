/*
 * Holds SDK build values; debuggable is settable only inside this object.
 */
package com.mireto.realtimekit.internal

internal object BuildKonfig {
    var debuggable: Boolean = false
        private set
    val sdkVersion = "1.6.2"
}
