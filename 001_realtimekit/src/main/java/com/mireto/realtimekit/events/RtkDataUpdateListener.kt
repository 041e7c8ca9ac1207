/*
 * Declares callbacks for updates to meeting metadata, the local user's permissions, screen shares,
 * plugins and livestream data.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.livestream.RtkLivestreamData
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.RtkPlugin

/**
 * Each method has an empty default body so implementers override only what they use; this
 * interface does not extend EventListener, so it cannot serve as the type argument of
 * EventEmitter.
 */
interface RtkDataUpdateListener {
    fun onMetaUpdate(
        meetingId: String,
        meetingTitle: String,
        meetingStartedTimestamp: String,
        roomType: String,
        designToken: RtkDesignToken,
    ) {}

    fun onSelfPermissionsUpdate(permission: SelfPermissions) {}

    fun onScreenShareUpdate(screenShares: List<RtkRemoteParticipant>) {}

    fun onPluginsUpdates(plugins: List<RtkPlugin>) {}

    fun onLivestreamUpdate(livestream: RtkLivestreamData) {}
}
