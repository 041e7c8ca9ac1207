/*
 * Formats any RtkError's fields as "code=<code>, message=<message>" text.
 */
package com.mireto.realtimekit.errors

internal fun getErrorDataString(error: RtkError): String =
    "code=${error.code}, message=${error.message}"
