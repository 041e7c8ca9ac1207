package com.mireto.realtimekit.internal.callstats.events

/**
 * Maps each [Event] enum constant to an [EventCategory] for sorting events into chunks.
 */
internal val eventCategoryMap: Map<Event, EventCategory> =
	mapOf(
		Event.PRECALL_TEST_BEGIN to EventCategory.MINOR_EVENT,
		Event.PRECALL_TEST_COMPLETE to EventCategory.MINOR_EVENT,
		Event.CALL_JOIN to EventCategory.MAJOR_EVENT,
		Event.NET_QUALITY_TEST_BEGIN to EventCategory.MINOR_EVENT,
		Event.NET_QUALITY_TEST_END to EventCategory.MINOR_EVENT,
		Event.WEBSOCKET_CONNECTED to EventCategory.MINOR_EVENT,
		Event.TRANSPORT_CONNECTED to EventCategory.MAJOR_EVENT,
		Event.AUDIO_ON to EventCategory.MINOR_EVENT,
		Event.AUDIO_OFF to EventCategory.MINOR_EVENT,
		Event.VIDEO_ON to EventCategory.MINOR_EVENT,
		Event.VIDEO_OFF to EventCategory.MINOR_EVENT,
		Event.PARTICIPANT_ROLE to EventCategory.MINOR_EVENT,
		Event.PING_STAT to EventCategory.MAJOR_EVENT,
		Event.DISCONNECT to EventCategory.MAJOR_EVENT,
		Event.RECONNECT_ATTEMPT to EventCategory.MAJOR_EVENT,
		Event.SCREENSHARE_START_REQUESTED to EventCategory.MINOR_EVENT,
		Event.SCREENSHARE_STARTED to EventCategory.MINOR_EVENT,
		Event.SCREENSHARE_STOPPED to EventCategory.MINOR_EVENT,
		Event.TAB_CHANGE to EventCategory.MINOR_EVENT,
		Event.BROWSER_BACKGROUNDED to EventCategory.MINOR_EVENT,
		Event.BROWSER_FOREGROUNDED to EventCategory.MINOR_EVENT,
		Event.DOMINANT_SPEAKER to EventCategory.MINOR_EVENT,
		Event.AUDIO_DEVICES_UPDATES to EventCategory.MINOR_EVENT,
		Event.VIDEO_DEVICES_UPDATES to EventCategory.MINOR_EVENT,
		Event.SPEAKER_DEVICES_UPDATES to EventCategory.MINOR_EVENT,
		Event.SELECTED_MICROPHONE_UPDATE to EventCategory.MINOR_EVENT,
		Event.SELECTED_CAMERA_UPDATE to EventCategory.MINOR_EVENT,
		Event.SELECTED_SPEAKER_UPDATE to EventCategory.MINOR_EVENT,
		Event.MEDIA_PERMISSION to EventCategory.MINOR_EVENT,
		Event.LEGACY_SWITCH to EventCategory.MINOR_EVENT,
		Event.AUDIO_PLAY_FAILED to EventCategory.MINOR_EVENT,
		Event.VIDEO_PLAY_FAILED to EventCategory.MINOR_EVENT,
		Event.AUDIO_TRACK_MUTED to EventCategory.MINOR_EVENT,
		Event.VIDEO_TRACK_MUTED to EventCategory.MINOR_EVENT,
	)
