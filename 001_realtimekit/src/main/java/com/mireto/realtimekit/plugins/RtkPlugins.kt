/*
 * Public plugin API that reads both plugin lists from ClientPluginsController and uses that
 * controller as its event emitter, so listeners added here are attached there. clear hands
 * teardown to the controller.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.PublicAPIEmitter

class RtkPlugins internal constructor(
    internal val pluginsController: ClientPluginsController
) : PublicAPIEmitter<RtkPluginsEventListener>() {

    val all: List<RtkPlugin> get() = pluginsController.allPlugins

    val active: List<RtkPlugin> get() = pluginsController.activePlugins

    internal override val emitterSuperClass: EventEmitter<RtkPluginsEventListener>
        get() = pluginsController

    internal fun clear() {
        pluginsController.onCleared()
    }
}
