/*
 * Wraps a plain block as a suspending scope function that ignores the scope.
 */
package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope

internal class SockratesRunOnMainClosure2(private val block: () -> Unit) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    block()
  }
}
