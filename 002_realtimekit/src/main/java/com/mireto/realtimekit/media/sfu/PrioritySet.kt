package com.mireto.realtimekit.media.sfu

/**
 * Ordered set of peer ids, where position in the list is the effective priority and 0 is first.
 */
class PrioritySet : Iterable<String> {
	private val _orderedArray = mutableListOf<String>()
	private val _map = mutableMapOf<String, PeerPriorityObject>()

	fun add(
		peerId: String,
		priority: Int,
	): Int {
		// case 1: new item has to be added to the set
		return if (!_map.containsKey(peerId)) {
			_map[peerId] = PeerPriorityObject(peerId = peerId, priority = priority)
			// Priority p inserts at index p-1, clamped to the list bounds. For example, priority 5
			// into a 2-item list appends at index 2, and priority 0 or 1 both land at index 0.
			_orderedArray.add((priority - 1).coerceIn(0, _orderedArray.size), peerId) // 0-indexed
			index(peerId)
		} else {
			// case 2: the item already exists, delete first
			val prevIndex = index(peerId)
			// Re-adding runs the new-item path, so the clamp applies again against the shortened
			// list.
			delete(peerId)

			// readd new item to array
			val newIndex = add(peerId, priority)
			// Returns -1 when the position did not change, so callers can tell a reorder from a
			// no-op.
			if (prevIndex != newIndex) newIndex else -1
		}
	}

	fun delete(peerId: String) {
		if (_map.containsKey(peerId)) {
			// The index is read before removing from the map, because index() returns -1 for ids
			// absent from the map.
			val existingIndex = index(peerId)
			_map.remove(peerId)
			_orderedArray.removeAt(existingIndex)
		}
	}

	fun index(peerId: String): Int =
		if (_map.containsKey(peerId)) {
			_orderedArray.indexOf(peerId)
		} else {
			-1
		}

	override fun iterator(): Iterator<String> = _orderedArray.iterator()

	override fun toString(): String = _orderedArray.toString()
}
