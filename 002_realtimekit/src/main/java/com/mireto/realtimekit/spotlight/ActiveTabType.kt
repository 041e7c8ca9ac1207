/*
 * Enum of the two kinds of tab that can be spotlit: a screenshare or a plugin.
 */
package com.mireto.realtimekit.spotlight

enum class ActiveTabType {
    SCREENSHARE,
    PLUGIN
}
