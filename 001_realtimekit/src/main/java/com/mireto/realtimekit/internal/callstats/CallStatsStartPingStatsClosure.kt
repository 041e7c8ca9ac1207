package com.mireto.realtimekit.internal.callstats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

/**
 * Sends a ping stats event every [interval] while the launching scope stays active.
 */
internal class CallStatsStartPingStatsClosure(
	private val interval: Duration,
	private val stats: CallStats,
) : suspend (CoroutineScope) -> Unit {
	/**
	 * The first ping goes out only after one full interval, never at start. Cancelling the scope
	 * stops the loop at the next check or inside delay.
	 */
	override suspend fun invoke(scope: CoroutineScope) {
		while (scope.isActive) {
			delay(interval)
			stats.sendPingStatsEvent()
		}
	}
}
