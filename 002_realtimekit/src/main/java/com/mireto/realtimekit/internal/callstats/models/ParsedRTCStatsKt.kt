/*
 * Gives internal String aliases to stats ids and media track ids.
 */
package com.mireto.realtimekit.internal.callstats.models

internal typealias StatsId = String
internal typealias MediaTrackId = String
