/*
 * Callbacks for meeting data changes: meta, own permissions, screen shares, plugins and
 * livestream. Every method has an empty default body, so implementers override only those they
 * use.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.livestream.RtkLivestreamData
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.RtkPlugin

interface RtkDataUpdateListener{
    /**
     * Delivers all meta fields in one call, with the start timestamp passed as a String.
     */
    fun onMetaUpdate(
        meetingId: String,
        meetingTitle: String,
        meetingStartedTimestamp: String,
        roomType: String,
        designToken: RtkDesignToken
    ) {

    }
    fun onSelfPermissionsUpdate(permission: SelfPermissions){

    }
    fun onScreenShareUpdate(screenShares: List<RtkRemoteParticipant>)
    {

    }
    fun onPluginsUpdates(plugins: List<RtkPlugin>)
    {

    }
    fun onLivestreamUpdate(livestream: RtkLivestreamData)
    {

    }
}
