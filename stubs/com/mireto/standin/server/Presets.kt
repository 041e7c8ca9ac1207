// Stand-in for the meeting server (the maker's backend): the token claims a participant brings and the
// participant details (preset, permissions, design tokens) the server answers for them.
package com.mireto.standin.server

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** What a JWT names: meetingId, orgId, participantId, and optionally exp (seconds; past = refused), preset (host, participant,
 *  webinar_viewer, waiting_room), name, customParticipantId and viewType (GROUP_CALL, WEBINAR, ...). */
class Claims(
    val meetingId: String, val orgId: String, val participantId: String, val preset: String,
    val name: String?, val customParticipantId: String?, val viewType: String?,
) {
    val isHost get() = preset == "host"
    val waits get() = preset == "waiting_room"

    companion object {
        /** Null unless the token has three parts, has not expired and its payload names the meeting, org and participant. */
        fun of(token: String?): Claims? {
            // Only the payload part is decoded; the third part, the signature, is never checked
            // here, whereas a JWT recipient following the JWS rules refuses a token whose
            // signature does not validate, so any well-formed token with these claims is accepted
            // by this stub.
            val parts = token?.split(".")?.takeIf { it.size == 3 } ?: return null
            val payload = runCatching {
                Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).jsonObject
            }.getOrNull() ?: return null
            fun s(key: String) = (payload[key] as? JsonPrimitive)?.content?.trim()
            if ((s("exp")?.toLongOrNull() ?: Long.MAX_VALUE) < System.currentTimeMillis() / 1000) return null
            return Claims(
                s("meetingId") ?: return null, s("orgId") ?: return null, s("participantId") ?: return null,
                s("preset")?.lowercase()?.replace(Regex("[ -]"), "_") ?: "participant",
                s("name"), s("customParticipantId"), s("viewType"),
            )
        }
    }
}

/** participant-details `data` for [c]; [socketHost] is the host (and port) the socket is reached at. */
fun participantDetails(c: Claims, meetingTitle: String, socketHost: String): JsonObject = buildJsonObject {
    putJsonObject("participant") {
        put("id", c.participantId)
        put("name", c.name ?: c.participantId)
        put("custom_participant_id", c.customParticipantId ?: c.participantId)
        put("organization_id", c.orgId)
    }
    put("preset", preset(c))
    putJsonObject("meeting") { put("title", meetingTitle) }
    putJsonObject("socket") { put("base_uri", socketHost) }
}

private fun preset(c: Claims): JsonObject {
    val host = c.isHost
    val viewer = c.preset == "webinar_viewer"
    val produce = if (viewer) "CAN_REQUEST" else "ALLOWED"
    fun video(quality: String) = buildJsonObject { put("quality", quality); put("frame_rate", 30) }
    fun flags(vararg pairs: Pair<String, Boolean>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })
    return buildJsonObject {
        put("name", c.preset)
        putJsonObject("config") {
            put("view_type", c.viewType ?: if (viewer) "WEBINAR" else "GROUP_CALL")
            putJsonObject("media") { put("video", video("hd")); put("screenshare", video("hd")) }
            putJsonObject("max_video_streams") { put("mobile", 6); put("desktop", 9) }
            put("max_screenshare_count", 1)
            putJsonArray("livestream_viewer_qualities") {}
        }
        putJsonObject("permissions") {
            for (k in listOf("accept_waiting_requests", "disable_participant_audio", "disable_participant_video",
                "disable_participant_screensharing", "kick_participant", "pin_participant", "can_record",
                "can_accept_production_requests", "can_livestream", "can_spotlight")) put(k, host)
            put("waiting_room_type", if (c.waits) "ON_ACCEPT" else "SKIP")
            putJsonObject("plugins") { put("can_close", host); put("can_start", host); putJsonObject("config") {} }
            put("polls", flags("can_create" to !viewer, "can_vote" to true, "can_view" to true))
            putJsonObject("media") {
                for (k in listOf("video", "audio", "screenshare")) putJsonObject(k) { put("can_produce", produce) }
            }
            putJsonObject("chat") {
                put("public", flags("can_send" to true, "text" to true, "files" to true))
                put("private", flags("can_send" to true, "can_receive" to true, "text" to true, "files" to true))
            }
            put("hidden_participant", false)
            put("show_participant_list", true)
            put("can_edit_display_name", true)
            put("is_recorder", false)
            put("recorder_type", "NONE")
            put("stage_enabled", viewer)
            put("stage_access", produce)
            put("transcription_enabled", true)
            put("connected_meetings", flags("can_alter_connected_meetings" to host,
                "can_switch_connected_meetings" to host, "can_switch_to_parent_meeting" to host))
        }
        putJsonObject("ui") {
            putJsonObject("design_tokens") {
                put("border_radius", "rounded")
                put("border_width", "thin")
                put("spacing_base", 4)
                put("theme", "dark")
                putJsonObject("colors") {
                    putJsonObject("brand") { put("500", "#2160FD") }
                    putJsonObject("background") { put("1000", "#080808") }
                    for ((k, v) in listOf("danger" to "#FF2D2D", "text" to "#EEEEEE", "text_on_brand" to "#EEEEEE",
                        "success" to "#62A504", "video_bg" to "#191919", "warning" to "#FFCD07")) put(k, v)
                }
            }
        }
    }
}

/** The error body the client decodes into UserDataWrapper. */
fun failure(code: Int, message: String): JsonElement = buildJsonObject {
    put("success", false)
    putJsonObject("error") { put("code", code); put("message", message) }
}
