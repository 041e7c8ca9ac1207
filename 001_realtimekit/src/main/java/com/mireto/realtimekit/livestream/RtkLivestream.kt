package com.mireto.realtimekit.livestream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RtkLivestream(private val livestreamController: ILivestreamController) {
	/**
	 * A shared dispatcher limited to one task at a time serializes start and stop, so calls run in the order they were made.
	 */
	private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

	/**
	 * Retrieves the playback URL for the livestream.
	 *
	 * This URL can be used to access the livestream content.
	 *
	 * @return The playback URL as a [String], or null if none is available.
	 */
	val playbackUrl: String?
		get() = livestreamController.livestreamData.playbackUrl

	/** Get livestream state */
	val state get() = livestreamController.livestreamData.state

	/** Starts the livestream */
	fun start() {
		// Returns at once without waiting; the outcome is not reported to the caller here.
		serialScope.launch { livestreamController.start() }
	}

	/** Stops the livestream */
	fun stop() {
		serialScope.launch { livestreamController.stop() }
	}
}
