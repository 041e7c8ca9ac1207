/*
 * Public facade over a PluginsController that blocks the calling thread to read the plugin lists
 * inside the given scope's context, and hands listener registration to the controller as its
 * emitter. clear runs the controller's cleanup in that same context and then cancels the scope, so
 * later reads run against a cancelled job.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.PublicAPIEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RtkPlugins internal constructor(
    internal val pluginsController: PluginsController,
    private val scope: CoroutineScope,
) : PublicAPIEmitter<RtkPluginsEventListener>() {
    val all: List<RtkPlugin>
        get() = runBlocking {
            // Switching to the scope's context keeps every read of the controller on that
            // context's dispatcher.
            withContext(scope.coroutineContext) {
                pluginsController.allPlugins
            }
        }

    val active: List<RtkPlugin>
        get() = runBlocking {
            withContext(scope.coroutineContext) {
                pluginsController.activePlugins
            }
        }

    override fun getEmitterSuperClass(): EventEmitter<RtkPluginsEventListener> = pluginsController

    internal suspend fun clear() {
        withContext(scope.coroutineContext) {
            pluginsController.onCleared()
        }

        // Cancelling only after onCleared returns keeps cancellation from cutting the cleanup
        // short.
        scope.cancel()
    }
}
