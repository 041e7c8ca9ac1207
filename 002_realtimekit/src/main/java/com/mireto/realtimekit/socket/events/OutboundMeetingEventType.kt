/*
 * Pairs each enum constant with a fixed camelCase command string in its type property, with no
 * "websocket/" prefix, unlike the inbound set. No two constants share a string, and the string,
 * not the constant name, is the text each constant stands for.
 */
package com.mireto.realtimekit.socket.events

public enum class OutboundMeetingEventType(public val type: String) {
    GET_ROOM_STATE("getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES("getRouterRtpCapabilities"),
    CREATE_WEB_RTC_TRANSPORT("createWebRtcTransport"),
    JOIN_ROOM("joinRoom"),
    CONNECT_WEB_RTC_TRANSPORT("connectWebRtcTransport"),
    PRODUCE("produce"),
    PAUSE_PRODUCER("pauseProducer"),
    RESUME_PRODUCER("resumeProducer"),
    CLOSE_PRODUCER("closeProducer"),
    MUTE_SELF_AUDIO("muteSelf"),
    UN_MUTE_SELF_AUDIO("unmuteSelf"),
    GET_CHAT_MESSAGES("getChatMessages"),
    SEND_CHAT_MESSAGE("chatMessage"),
    VOTE_POLL("votePoll"),
    GET_POLLS("getPolls"),
    NEW_POLL("newPoll"),
    GET_PAGE("getPage"),
    MUTE_ALL_VIDEO("muteAllVideo"),
    /**
     * MUTE_ALL_AUDIO and MUTE_PEER_AUDIO below carry a New suffix in their strings that their
     * names lack.
     */
    MUTE_ALL_AUDIO("muteAllNew"),
    KICK_ALL("kickAll"),
    MUTE_PEER_AUDIO("disableAudioPeerNew"),
    MUTE_PEER_VIDEO("disableVideoPeer"),
    KICK_PEER("kick"),
    ADD_ROOM_PLUGIN("addPlugin"),
    REMOVE_ROOM_PLUGIN("removePlugin"),
    PIN_PARTICIPANT("pinPeer"),
    START_PRESENTING("startPresenting"),
    STOP_PRESENTING("stopPresenting"),
    /**
     * The string names accepting all requests, even though the constant name is singular.
     */
    ACCEPT_PRESENTING_REQUEST("acceptAllRequestToJoinStage"),
    REJECT_PRESENTING_REQUEST("rejectRequestToJoinStage"),
    REMOVE_PEER_FROM_STAGE("removePeerFromStage"),
    REQUEST_TO_JOIN_STAGE("requestToJoinStage"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE("withdrawRequestToJoinStage"),
    ACCEPT_WAITLIST_REQUEST("acceptWaitingRequest"),
    REJECT_WAITLIST_REQUEST("rejectWaitingRequest"),
    ROOM_MESSAGE("roomMessage"),
    PEER_MESSAGE("message");
}
