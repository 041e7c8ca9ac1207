package com.mireto.realtimekit.livestream

/**
 * Every method has an empty default body, so implementers override only the events they need.
 */
interface RtkLivestreamEventListener {
	/**
	 * Invoked when the livestream state changes.
	 *
	 * @param oldState The previous state of the livestream.
	 * @param newState The new state of the livestream.
	 * */
	fun onLivestreamStateChanged(oldState: LivestreamState, newState: LivestreamState) {}

	/**
	 * Invoked when an error occurs during livestreaming.
	 *
	 * @param message The error message describing what went wrong.
	 * */
	fun onLivestreamError(message: String) {}

	/**
	 * Invoked when the viewer count of the livestream updates.
	 *
	 * @param count The current number of viewers for the livestream.
	 * */
	fun onViewerCountUpdated(count: Int) {}

	/**
	 * Invoked when the livestream data updates.
	 *
	 * @param data The updated livestream data, including the playback URL, meeting ID, state, and viewer count.
	 * */
	fun onLivestreamUpdate(data: RtkLivestreamData) {}
}
