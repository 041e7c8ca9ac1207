/*
 * Base stage controller that emits RtkStageEventListener events and reads the self participant's
 * stage status and permissions straight from self on each access. Subclasses provide the viewer
 * list, and init must be called to run setupEvents.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import kotlinx.coroutines.CoroutineScope

internal abstract class BaseStageController(
    private val self: RtkSelfParticipant,
    protected val scope: CoroutineScope
) : EventEmitter<RtkStageEventListener>(), IStageController, InternalEvents {
    fun init() {
        setupEvents()
    }

    /**
     * No copy is kept, so each read reflects self's current stage status.
     */
    val stageStatus: StageStatus
        get() = self._stageStatus
    abstract val viewers: List<RtkRemoteParticipant>
    val selfPermissions: SelfPermissions
        get() = self.permissions
}
