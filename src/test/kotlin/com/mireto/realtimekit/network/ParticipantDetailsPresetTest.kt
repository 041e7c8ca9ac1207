/*
 * Decodes a participant-details JSON through BaseApiService.json into a UserDataWrapper, hands its
 * preset to PresetMapper, and checks the derived miscellaneous permissions. Only view_type and the
 * optional stage_access vary between the tests. recorder_type has an unknown value and
 * can_spotlight is null, so the checks also cover how the mapper falls back.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.info.RecorderType
import com.mireto.realtimekit.network.info.mapper.PresetMapper
import com.mireto.realtimekit.network.models.UserDataWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: with android-all on the classpath, the Kotlin runtime reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class ParticipantDetailsPresetTest {
    /**
     * stage_access goes inside permissions only when given, with a leading comma after
     * stage_enabled; with null, the JSON simply omits the key.
     */
    private fun details(viewType: String, stageAccess: String?) = """
        {"success":true,"data":{
          "participant":{"id":"p1","name":"Ann","custom_participant_id":"c1","organization_id":"o1"},
          "preset":{"name":"webinar_host",
            "config":{"view_type":"$viewType","media":{"video":{"quality":"hd","frame_rate":30},"screenshare":{"quality":"hd","frame_rate":5}},
              "max_video_streams":{"mobile":6,"desktop":9},"max_screenshare_count":1},
            "permissions":{"accept_waiting_requests":true,"disable_participant_audio":true,"disable_participant_screensharing":true,
              "disable_participant_video":true,"kick_participant":true,"pin_participant":true,"can_record":true,"waiting_room_type":"SKIP",
              "plugins":{"can_close":true,"can_start":true,"config":{}},"polls":{"can_create":true,"can_vote":true,"can_view":true},
              "media":{"video":{"can_produce":"CAN_REQUEST"},"audio":{"can_produce":"NOT_ALLOWED"},"screenshare":{"can_produce":"NOT_ALLOWED"}},
              "chat":{"public":{"can_send":true,"text":true,"files":false},"private":{"can_send":false,"can_receive":true,"text":false,"files":false}},
              "hidden_participant":false,"show_participant_list":true,"can_edit_display_name":true,"can_accept_production_requests":true,
              "can_livestream":false,"recorder_type":"SOMETHING_NEW","can_spotlight":null,"stage_enabled":false
              ${if (stageAccess != null) ""","stage_access":"$stageAccess"""" else ""}},
            "ui":{"design_tokens":{"border_radius":"rounded","border_width":"thin","spacing_base":4,"theme":"dark",
              "colors":{"brand":{},"background":{},"danger":"#f00","text":"#fff","text_on_brand":"#fff","success":"#0f0","video_bg":"#000","warning":"#ff0"}}}},
          "meeting":{"title":"Town hall"},"socket":{"base_uri":"socket.example.test"}}}
    """

    /**
     * data!! throws if the decoded wrapper has no data, so a malformed fixture fails here.
     */
    private fun misc(viewType: String, stageAccess: String?) =
        PresetMapper(BaseApiService.json.decodeFromString(UserDataWrapper.serializer(), details(viewType, stageAccess)).data!!.preset)
            .miscellaneousPermissions

    @Test
    fun webinarPresetEnablesStageAndDerivesAccessFromMedia() {
        val misc = misc("WEBINAR", stageAccess = null)

        // stage_enabled is false in the JSON, yet a WEBINAR view type turns the stage on; compare
        // GROUP_CALL below, which keeps it off.
        assertTrue(misc.stageEnabled)
        // No stage_access: the strongest media permission (video CAN_REQUEST) decides.
        assertEquals(MediaPermission.CAN_REQUEST, misc.stageAccess)
        // The unknown value "SOMETHING_NEW" maps to RecorderType.NONE and does not fail decoding.
        assertEquals(RecorderType.NONE, misc.recorderType)
        assertFalse(misc.isRecorder)
        // A null can_spotlight reads as false.
        assertFalse(misc.canSpotLight)
        assertTrue(misc.canEditDisplayName)
    }

    @Test
    fun explicitStageAccessWinsAndGroupCallKeepsStageOff() {
        // The video permission is still CAN_REQUEST, so an ALLOWED result shows that the explicit
        // key, not the media, decided.
        val misc = misc("GROUP_CALL", stageAccess = "ALLOWED")

        assertFalse(misc.stageEnabled)
        assertEquals(MediaPermission.ALLOWED, misc.stageAccess)
    }
}
