package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * The [ReflexiveConnectivityTest] class represents a test for reflexive connectivity.
 * It extends the [CallTest] class and inherits its functionality.
 *
 * @param config The configuration for the RTC connection.
 * @param done A callback function that will be called when the test is completed successfully.
 * @param failed A callback function that will be called when the test fails.
 */
internal class ReflexiveConnectivityTest(
    config: RtcConfiguration,
    done: suspend (Any) -> Unit,
    failed: suspend (String) -> Unit,
    coroutineScope: CoroutineScope,
    logger: Logger,
) : CallTest(
        config,
        filter = isReflexive,
        done = done,
        failed = failed,
        testType = "REFLEXIVE_CONNECTIVITY_TEST",
        coroutineScope = coroutineScope,
        logger = logger,
    )
