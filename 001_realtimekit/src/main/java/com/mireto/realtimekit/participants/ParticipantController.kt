package com.mireto.realtimekit.participants

import com.mireto.realtimekit.socket.handlers.RoomPeerInfo
import com.mireto.realtimekit.stage.StageStatus

/**
 * Stage-status reconciliation gate. Returns true when [incoming] is anything other than
 * `OFF_STAGE` and differs from [existing].
 *
 * Pure function.
 */
fun shouldReconcileStageStatus(
    incoming: StageStatus,
    existing: StageStatus
): Boolean = incoming != StageStatus.OFF_STAGE && incoming != existing

/**
 * Returns true when [peerInfo] should be filtered out of the peers the controller registers
 * from the `roomJoined` snapshot: it's our own id, it's already in [existingIds],
 * or it's waitlisted.
 *
 * Pure function.
 */
fun shouldSkipRoomPeer(
    peerInfo: RoomPeerInfo,
    selfId: String,
    existingIds: Set<String>
): Boolean = peerInfo.peerId == selfId ||
    peerInfo.peerId in existingIds ||
    peerInfo.waitlisted

/**
 * Returns true when a peer should be marked as media-only: the socket participant snapshot
 * does NOT contain the peer's id.
 *
 * Pure function.
 */
fun isMediaOnlyPeer(peerId: String, socketSnapshotIds: Set<String>): Boolean =
    peerId !in socketSnapshotIds

/**
 * Builds the page-0 peer list: fill to [maxPeerOnScreen] picking self-excluded peers
 * that are eligible, walking [selectedPeerIds] first; fall back to
 * the eligible participant ids for any remaining slots.
 *
 * Pure function.
 */
fun buildPage0PeerList(
    selfId: String,
    selectedPeerIds: List<String>,
    eligibleParticipantIds: Set<String>,
    maxPeerOnScreen: Int
): List<String> {
    // The result never exceeds maxPeerOnScreen and never contains selfId; zero or less yields an
    // empty list. Example: selfId a, selected [a, b, x], eligible {b, c}, max 3 gives [b, c].
    val finalPeerList = mutableListOf<String>()

    // Walk selectedPeerIds in order, skipping self + peers that aren't eligible.
    for (peerId in selectedPeerIds) {
        if (finalPeerList.size >= maxPeerOnScreen) break
        if (peerId == selfId) continue
        // A selected peer that is not eligible is dropped here, not held back for a later slot.
        if (peerId !in eligibleParticipantIds) continue
        finalPeerList.add(peerId)
    }

    // Fill remaining slots from eligible participants.
    if (finalPeerList.size < maxPeerOnScreen) {
        // Ids from the eligible set cannot repeat, so this check against the first walk is enough
        // to avoid duplicates.
        val alreadyAdded = finalPeerList.toSet()
        for (participantId in eligibleParticipantIds) {
            if (finalPeerList.size >= maxPeerOnScreen) break
            if (participantId == selfId) continue
            if (participantId in alreadyAdded) continue
            finalPeerList.add(participantId)
        }
    }

    return finalPeerList
}
