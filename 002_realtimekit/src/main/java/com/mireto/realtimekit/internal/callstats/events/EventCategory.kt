/*
 * Splits events into two tiers, major and minor; nothing here ties a category to any Event.
 */
package com.mireto.realtimekit.internal.callstats.events

internal enum class EventCategory {
    MAJOR_EVENT,
    MINOR_EVENT
}
