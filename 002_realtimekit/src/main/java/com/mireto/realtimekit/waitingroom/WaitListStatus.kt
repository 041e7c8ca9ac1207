package com.mireto.realtimekit.waitingroom

/**
 * Status codes for the wait list state.
 */
public enum class WaitListStatus {
    /**
     * Status none indicates the participant has not been through waiting room flow.
     */
    NONE,

    /**
     * Status waiting indicates the participant is in a waiting room.
     */
    WAITING,

    /**
     * Status accepted indicates the participant is accepted by the ADMIN through the waiting room flow.
     */
    ACCEPTED,

    /**
     * Status rejected indicates the participant is rejected by the ADMIN through the waiting room flow.
     */
    REJECTED
}
