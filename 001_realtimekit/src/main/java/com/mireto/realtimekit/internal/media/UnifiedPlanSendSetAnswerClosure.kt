/*
 * Applies the remote answer to the plan's peer connection, then records the transceiver in the
 * plan's map under its mid and returns that mid.
 */
package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.RtpTransceiver
import com.shepeliev.webrtckmp.SessionDescription

internal class UnifiedPlanSendSetAnswerClosure(
  private val plan: UnifiedPlan,
  private val trans: RtpTransceiver
) : suspend (SessionDescription) -> String {
    override suspend fun invoke(answer: SessionDescription): String {
        plan._pc.setRemoteDescription(answer)
        plan.mapMidTransceiver[trans.mid] = trans
        return trans.mid
    }
}
