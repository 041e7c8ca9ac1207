/*
 * Holds SDK build values: a debuggable flag writable only inside this object, and the version
 * string.
 */
package com.mireto.realtimekit.internal

internal object BuildKonfig {

    var debuggable: Boolean = false
        private set

    val sdkVersion = "3.1.0"

}
