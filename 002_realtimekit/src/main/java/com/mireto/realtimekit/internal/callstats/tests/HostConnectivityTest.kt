/*
 * Runs the shared CallTest flow under the HOST_CONNECTIVITY_TEST label, passing isHost as its
 * candidate filter and forwarding the done and failed callbacks unchanged.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlinx.coroutines.CoroutineScope

internal class HostConnectivityTest(
    config: RtcConfiguration,
    done: suspend (result: Any) -> Unit,
    failed: suspend (reason: String) -> Unit,
    coroutineScope: CoroutineScope,
    logger: Logger,
) :
    CallTest(
        config,
        isHost,
        done,
        failed,
        "HOST_CONNECTIVITY_TEST",
        coroutineScope = coroutineScope,
        logger = logger,
    )
