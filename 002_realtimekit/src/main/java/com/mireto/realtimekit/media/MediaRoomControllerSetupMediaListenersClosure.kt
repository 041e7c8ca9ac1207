/*
 * Marker class implementing InternalEvents, creatable only through its internal constructor.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents

class MediaRoomControllerSetupMediaListenersClosure internal constructor() : InternalEvents
