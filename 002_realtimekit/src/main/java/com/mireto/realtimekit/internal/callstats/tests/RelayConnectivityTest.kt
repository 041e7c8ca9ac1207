package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * Test class for relay connectivity.
 * Extends the CallTest class.
 *
 * @param config The RTCConfiguration for the connection.
 * @param done The callback function to be called when the test is completed successfully.
 * @param failed The callback function to be called when the test fails.
 */
internal class RelayConnectivityTest(
    config: RtcConfiguration,
    done: suspend (Any) -> Unit,
    failed: suspend (String) -> Unit,
    coroutineScope: CoroutineScope,
    logger: Logger,
) : CallTest(
        config, // The RTCConfiguration for the connection
        filter = isRelay, // Accepts only relay candidates
        done = done,
        failed = failed,
        testType = "RELAY_CONNECTIVITY_TEST", // Test ID for the RelayConnectivityTest
        coroutineScope = coroutineScope,
        logger = logger,
    )
