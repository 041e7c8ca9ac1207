package com.mireto.realtimekit.media.sfu

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Combines compulsory peers, which are always selected, with active speakers ordered by
 * PrioritySet.
 */
class RtkSelectedPeers {
	private val _activeSpeakerPeers = PrioritySet() // Active speaker peers that we care about
	private val _compulsoryPeers = mutableSetOf<String>() // Peers that should always be selected

	private fun removeFromCompulsoryPeers(peerId: String) {
		_compulsoryPeers.remove(peerId)
	}

	private fun updateCurrentActiveSpeaker(activeSpeakerId: String?) {
		_activeSpeakerId.value = activeSpeakerId
	}

	val peers: List<String>
		get() = (compulsoryPeers + activeSpeakerPeers).distinct()
	val compulsoryPeers: List<String>
		get() = _compulsoryPeers.toList()
	val peerPriorities: List<Int>
		get() = _activeSpeakerPeers.mapIndexed { i, _ -> i }
	val activeSpeakerPeers: List<String>
		get() = _activeSpeakerPeers.toList()

	private val _activeSpeakerId = MutableStateFlow<String?>(null)
	val activeSpeakerId: StateFlow<String?> = _activeSpeakerId

	/**
	 * @param peerId peer to add
	 * @param priority priority level for the peer (0 is highest, negative is compulsory)
	 */
	fun add(
		peerId: String,
		priority: Int,
	): Int {
		// add peer as compulsory peer if priority is negative
		if (priority < 0) {
			_compulsoryPeers.add(peerId)
			// Compulsory peers are never put into the active speaker set here.
			return 0
		}

		// a compulsory peer given a positive priority or the 0x0EADBEEF marker leaves the compulsory list
		if (_compulsoryPeers.contains(peerId) && ((priority > 0 && priority != 229490415) || priority == 246267631)) {
			// remove peer from compulsory list
			removeFromCompulsoryPeers(peerId)

			// the 0x0EADBEEF marker only removes the peer from the compulsory list
			if (priority == 246267631) {
				return -1
			}
		} else if (priority == 229490415) {
			// the 0x0DADBEEF marker removes the peer entirely
			delete(peerId)
			return -1
		}

		// add the peer to the active speaker list.
		val newIndex = _activeSpeakerPeers.add(peerId, priority)
		// if the set changes, that means a peer's active speaker priority has changed. We update the current active speaker
		if (newIndex != -1) {
			// The first element of the set is treated as the current active speaker.
			updateCurrentActiveSpeaker(_activeSpeakerPeers.firstOrNull())
		}
		return newIndex // 0 indexed
	}

	fun delete(peerId: String) {
		removeFromCompulsoryPeers(peerId)
		_activeSpeakerPeers.delete(peerId)
		// The active speaker is recomputed even if the peer was not present, and becomes null when
		// the set is empty.
		updateCurrentActiveSpeaker(_activeSpeakerPeers.firstOrNull())
	}

	fun index(peerId: String) = _activeSpeakerPeers.index(peerId)
}
