/*
 * Represents one meeting participant: fixed identity fields, media and stage state that only
 * module code can change, and pin requests gated by the local user's host permissions. Listener
 * calls and video-view lookups go to the participant controller with this object as the key. Pin
 * and unpin go to the host controller on a single-threaded coroutine scope. The view getters check
 * the enabled flags first, and toMap flattens the state into a string-keyed map.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.host.HostError
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipantUpdateListener
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class RtkMeetingParticipant
constructor( open val id: String,
             open val userId: String,
             open val name: String,
             open val picture: String?,
             open val isHost: Boolean,
             open val customParticipantId:String?,
             open val flags: ParticipantFlags,
             open val presetName:String,
             protected val selfHostPermissions: HostPermissions,
             internal val participantController: ParticipantController,
             internal val hostController: IHostController,
){
     // Holds at most one producer state per ProducerType, since later puts for the same type
     // replace the earlier entry.
     internal val producers:MutableMap<ProducerType, ProducerState> = mutableMapOf()

     // Starts OFF_STAGE; other code reads it through the read-only stageStatus.
     internal var _stageStatus:StageStatus = StageStatus.OFF_STAGE
     val stageStatus:StageStatus
          get() = _stageStatus

     // Public readers see the flag, but only code in this module can set it.
     open var audioEnabled: Boolean = false
          internal set

     internal var _videoTrack: VideoTrack? = null
     open var videoEnabled: Boolean = false
          internal set

     internal var _screenShareTrack: VideoTrack? = null
     internal var _screenShareEnabled: Boolean = false
     val screenShareEnabled: Boolean
          get() = _screenShareEnabled
     open var isPinned: Boolean = false
          internal set

     // Coroutines launched here run one at a time on a shared pool, so pin and unpin requests
     // from this participant reach the host controller in launch order.
     protected val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

     fun addParticipantUpdateListener(participantUpdateListener: RtkParticipantUpdateListener){
          participantController.addParticipantUpdateListener(this, participantUpdateListener)
     }
     fun removeParticipantUpdateListener(participantUpdateListener: RtkParticipantUpdateListener){
          participantController.removeParticipantUpdateListener(this, participantUpdateListener)
     }

     fun removeParticipantUpdateListeners(){
          participantController.removeParticipantUpdateListeners(this)
     }


     /**
      * Calls the server side response to pin this peer. The participant gets pinned to the dashboard pin view for all the other participants
      */
     open fun pin() : HostError?{
          // The permission is checked before anything is queued, so a denied call sends no
          // request.
          if(!selfHostPermissions.canPinParticipant){
               return HostError.PinPermissionDenied()
          }
          //call pin
          serialScope.launch {
               hostController.pinPeer(id)
          }
          // Null only means the request was queued; whatever pinPeer later does is not reported
          // back to the caller.
          return null
     }

     /**
      * Calls the server side response to remove the pin of this peer. The dashboard pin view gets removed for all the participants
      */
     open fun unpin() : HostError.PinPermissionDenied?{
          if(!selfHostPermissions.canPinParticipant){
               return HostError.PinPermissionDenied()
          }
          serialScope.launch {
               // No id is passed here, so the request does not name this participant.
               hostController.unpinPeer()
          }
          return null
     }

     /**
      * Responsible for retrieving producer's VideoView, if the producer has video media.
      */
     fun getVideoView(): VideoView? {
          // The flag alone decides this, so the result is null while video is disabled even if
          // _videoTrack is set.
          if(!videoEnabled){
               return null
          }
          return participantController.getVideoView(this)
     }

     fun getScreenShareVideoView() : VideoView? {
          if(!screenShareEnabled){
               return null
          }
          return participantController.getScreenShareView(this)
     }

     // Nullable fields such as picture are stored as null values, flags becomes a nested map, and
     // stageStatus is stored as its toString() text.
     open fun toMap(): Map<String,Any?>{
          return HashMap<String,Any?>().apply {
               put("id",id)
               put("userId",userId)
               put("name",name)
               put("picture",picture)
               put("presetName",presetName)
               put("isHost",isHost)
               put("customParticipantId",customParticipantId)
               put("flags",flags.toMap())
               put("audioEnabled",audioEnabled)
               put("videoEnabled",videoEnabled)
               put("screenShareEnabled",screenShareEnabled)
               put("isPinned",isPinned)
               put("stageStatus",stageStatus.toString())
          }
     }
}
