/*
 * Declares a suspending callback that receives a plugin's file request.
 */
package com.mireto.realtimekit.plugins

public interface PluginFileProvider {
    public suspend fun onFileRequest(plugin: RtkPlugin)
}
