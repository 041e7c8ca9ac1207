/*
 * Public surface for starting, stopping and observing a room's livestream.
 */
package com.mireto.realtimekit.livestream

interface ILivestreamController {
  val livestreamData: RtkLivestreamData
  suspend fun start()
  suspend fun stop()
  suspend fun loadData()
  suspend fun handleLeaveMediaRoom()
}
