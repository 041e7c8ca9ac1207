/*
 * Declares a suspending call that sends a plugin's text into chat.
 */
package com.mireto.realtimekit.plugins

public interface PluginChatSender {
    public suspend fun sendTextMessageFromPlugin(message: String)
}
