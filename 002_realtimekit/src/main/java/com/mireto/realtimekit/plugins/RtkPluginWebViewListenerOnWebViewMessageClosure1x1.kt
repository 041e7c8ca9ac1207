/*
 * Suspend callable that wraps a plugin's JSON message in a PluginMessage and passes it to the
 * plugin's host meeting under the plugin's id.
 */
package com.mireto.realtimekit.plugins

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class RtkPluginWebViewListenerOnWebViewMessageClosure1x1(
    private val plugin: RtkPlugin,
    private val message: JsonObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no host meeting, the message is dropped without error.
        val meeting = plugin.hostMeeting ?: return

        meeting.onPluginMessage(
            plugin.id,
            PluginMessage(message),
        )
    }
}
