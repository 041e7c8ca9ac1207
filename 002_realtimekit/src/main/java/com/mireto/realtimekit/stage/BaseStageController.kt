/*
 * Base for stage controllers: it emits events to stage listeners and reads stage status and
 * permissions from the self participant, while subclasses supply event setup and the list of
 * viewers.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.CoroutineScope

internal abstract class BaseStageController(
    private val self: RtkSelfParticipant,
    protected val scope: CoroutineScope
) : EventEmitter<RtkStageEventListener>(), IStageController,
    InternalEvents {
    /**
     * Calling init is the only way this class triggers setupEvents, whose wiring each subclass
     * defines.
     */
    fun init() {
        setupEvents()
    }

    abstract fun getViewers(): List<RtkRemoteParticipant>

    /**
     * A getter rather than a stored field, so each read returns the self participant's current
     * status.
     */
    val stageStatus: StageStatus
        get() = self._stageStatus
    val selfPermissions: SelfPermissions
        get() = self.permissions
}
