package com.mireto.realtimekit.internal.callstats

// Adapts a plain callback to the suspending callback type the host test expects
internal class CallStatsMeasurementsGetConnectivityHostConnTestClosure(
  private val receiver: (String) -> Unit
) : suspend (String) -> Unit {
  /**
   * The value passes straight through, and the call does not suspend.
   */
  override suspend fun invoke(value: String) {
    receiver(value)
  }
}
