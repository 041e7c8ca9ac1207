/*
 * Runs ICE connectivity tests one after another. When the host test result arrives, it is stored
 * and a relay test starts. If the relay test succeeds, a reflexive test starts. If that succeeds
 * too, all three connectivity values go to the observer. A failure at either later stage goes to
 * onFailure, with null for any result not yet stored.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.callstats.models.IceConnectivity
import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.internal.callstats.observers.TestObserver
import com.mireto.realtimekit.internal.callstats.tests.ReflexiveConnectivityTest
import com.mireto.realtimekit.internal.callstats.tests.RelayConnectivityTest
import com.shepeliev.webrtckmp.RtcConfiguration
import java.util.concurrent.atomic.AtomicReference

/**
 * Each of the three result references is written by its own stage before the next stage starts, so
 * later callbacks read results from earlier stages.
 */
internal class CallStatsMeasurementsGetConnectivityOnHostConnTestDoneClosure(
  val hostConnTestResult: AtomicReference<TestResult?>,
  val config: RtcConfiguration,
  val callStatsMeasurements: CallStatsMeasurements,
  val relayConnTestResult: AtomicReference<TestResult?>,
  val reflexiveConnTestResult: AtomicReference<TestResult?>,
  val observer: TestObserver
) : suspend (Any?) -> Unit {
  /**
   * The argument must be a non-null TestResult; otherwise the cast throws.
   */
  override suspend fun invoke(hostTestResult: Any?) {
    // Stored before the relay test exists, so both relay callbacks can dereference the host result
    // with !!.
    hostConnTestResult.set(hostTestResult as TestResult)

    // After the relay test passes, run the reflexive test and report all three results
    val onRelayConnTestDone: suspend (Any?) -> Unit = { relayTestResult ->
      relayConnTestResult.set(relayTestResult as TestResult)

      val onReflexiveConnTestDone: (Any?) -> Unit = { reflexiveTestResult ->
        reflexiveConnTestResult.set(reflexiveTestResult as TestResult)

        observer.onDone(
          IceConnectivity(
            hostConnTestResult.get()!!.connectivity,
            relayConnTestResult.get()!!.connectivity,
            reflexiveConnTestResult.get()!!.connectivity
          )
        )
      }

      val onReflexiveConnTestFailure: (String) -> Unit = { reason ->
        callStatsMeasurements.logger.error("Reflexive Connectivity Failed! reason: $reason")

        observer.onFailure(
          reason,
          IceConnectivity(
            hostConnTestResult.get()!!.connectivity,
            relayConnTestResult.get()!!.connectivity,
            reflexiveConnTestResult.get()?.connectivity,
          )
        )
      }

      val reflexiveConnTest =
        ReflexiveConnectivityTest(
          config,
          onReflexiveConnTestDone,
          onReflexiveConnTestFailure,
          callStatsMeasurements.coroutineScope,
          callStatsMeasurements.logger
        )

      reflexiveConnTest.start(7000)
    }

    // The host result is already set by this point; relay and reflexive results may still be null,
    // so they use safe calls.
    val onRelayConnTestFailure: suspend (String) -> Unit = { reason ->
      callStatsMeasurements.logger.error("Relay Connectivity Failed! reason: $reason")

      observer.onFailure(
        reason,
        IceConnectivity(
          hostConnTestResult.get()!!.connectivity,
          relayConnTestResult.get()?.connectivity,
          reflexiveConnTestResult.get()?.connectivity,
        )
      )
    }

    val relayConnTest =
      RelayConnectivityTest(
        config,
        onRelayConnTestDone,
        onRelayConnTestFailure,
        callStatsMeasurements.coroutineScope,
        callStatsMeasurements.logger
      )
    // The reflexive test is started only inside the relay success callback, so the stages run in
    // sequence.
    relayConnTest.start(7000)
  }
}
