package com.mireto.realtimekit.internal.callstats.models

/**
 * Call stats environment; str is the name sent as the peer's meetingEnv.
 */
internal enum class Environment(val str: String) {
    /**
     * The lowercase str, not the constant name, is sent as meetingEnv.
     */
    PRODUCTION("production"),
    STAGING("staging"),
}
