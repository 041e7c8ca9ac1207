/*
 * Value type: user id, custom participant id, optional name, picture.
 */
package com.mireto.realtimekit

data class RtkParticipant(
   val userId:String,
   val name:String?,
   val picture:String?,
   val customParticipantId:String,
)
