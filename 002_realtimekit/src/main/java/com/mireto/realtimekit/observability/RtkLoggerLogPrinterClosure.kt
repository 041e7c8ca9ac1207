/*
 * Callback that prints any value, null included, to standard output.
 */
package com.mireto.realtimekit.observability

internal object RtkLoggerLogPrinterClosure : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        println(value)
    }
}
