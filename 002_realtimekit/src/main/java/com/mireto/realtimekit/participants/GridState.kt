/*
 * Tracks peer IDs for grid subscriptions in four sets: the active grid IDs, the peers already
 * activated, and those with activation or deactivation pending. calculateTransitions compares a
 * new ID set with the activated and pending sets without changing any state. Callers record
 * requests with the addPending methods and confirm them with markPeerActivated or
 * markPeerDeactivated, which also drop the matching pending entry.
 */
package com.mireto.realtimekit.participants

/**
 * Grid state management for subscriptions
 */
class GridState {
    // Active participants that should be subscribed
    private val _activeParticipantIds = mutableSetOf<String>()
    /**
     * Returns a copy, so callers cannot change the internal set.
     */
    val activeParticipantIds: Set<String> get() = _activeParticipantIds.toSet()
    
    // Pending activations/deactivations for optimized transitions
    private val _pendingActivations = mutableSetOf<String>()
    val pendingActivations: Set<String> get() = _pendingActivations.toSet()
    
    private val _pendingDeactivations = mutableSetOf<String>()
    val pendingDeactivations: Set<String> get() = _pendingDeactivations.toSet()

    fun updateActiveParticipants(newIds: Set<String>) {
        _activeParticipantIds.clear()
        _activeParticipantIds.addAll(newIds)
    }
    
    fun markPeerActivated(peerId: String) {
        _activatedPeerIds.add(peerId)
        _pendingActivations.remove(peerId)
    }
    
    fun markPeerDeactivated(peerId: String) {
        _activatedPeerIds.remove(peerId)
        _pendingDeactivations.remove(peerId)
    }
    
    fun addPendingActivation(peerId: String) {
        _pendingActivations.add(peerId)
    }
    
    fun addPendingDeactivation(peerId: String) {
        _pendingDeactivations.add(peerId)
    }
    
    fun calculateTransitions(newActiveIds: Set<String>): GridTransition {
        // With new {a,b}, activated {b,c}, pending activation {a} and no pending deactivations,
        // toActivate is {} and toDeactivate is {c}.
        val toActivate = newActiveIds - _activatedPeerIds - _pendingActivations
        val toDeactivate = _activatedPeerIds - newActiveIds - _pendingDeactivations
        return GridTransition(toActivate, toDeactivate)
    }
    
    fun clear() {
        _activeParticipantIds.clear()
        _activatedPeerIds.clear()
        _pendingActivations.clear()
        _pendingDeactivations.clear()
    }
    
    // Track which peers are currently activated
    private val _activatedPeerIds = mutableSetOf<String>()
}
