/*
 * Public chat API that delegates its work to a BaseChatController and is the event emitter for
 * RtkChatEventListener, using that controller as the emitter superclass. Full message lists are
 * read synchronously: the caller is blocked while the read runs under the serial scope's context.
 * Image, file and paginated-history requests run on the serial scope, return at once, and later
 * deliver their result to a callback on the main thread. Character and rate limits are read and
 * set directly on the controller.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Suppress("unused")
class RtkChat
internal constructor(
  internal val chatController: BaseChatController,
  private val serialScope: CoroutineScope,
) : PublicAPIEmitter<RtkChatEventListener>() {

  // Built with MainScope, so coroutines launched here run on Dispatchers.Main; the image and file
  // senders use it to invoke onResult on the main thread.
  private val clientResultScope = MainScope()

  override val emitterSuperClass: BaseChatController = chatController

  val characterLimit: Int
    get() = chatController.characterLimit

  val messageRateLimit: MessageRateLimit
    get() = chatController.messageRateLimit

  fun getMessages(): List<ChatMessage> {
    // runBlocking with the serial scope's context runs the read on that scope's dispatcher and
    // blocks the calling thread until the list is returned.
    return runBlocking(serialScope.coroutineContext) { chatController.getMessages() }
  }

  fun getPrivateChatMessages(): List<ChatMessage> {
    return runBlocking(serialScope.coroutineContext) { chatController.getPrivateChatMessages() }
  }

  fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage> {
    // Unlike the no-argument overload, this calls the controller directly on the caller's thread
    // without going through the serial scope.
    return chatController.getPrivateChatMessages(participant)
  }

  fun toMap(): List<Map<String, Any>> {
    // Each message is encoded separately, so an empty chat gives an empty list.
    return getMessages().map { it.encodeRtkChatMessage() }
  }

  fun sendTextMessage(message: String): ChatTextError? {
    return sendTextMessage(message, listOf())
  }

  fun sendTextMessage(message: String, peerIds: List<String>): ChatTextError? {
    return chatController.sendMessageToPeers(message, peerIds)
  }

  fun sendImageMessage(imageUri: RtkUri, onResult: (ChatFileError?) -> Unit) {
    sendImageMessage(imageUri, listOf(), onResult)
  }

  fun sendImageMessage(
    imageUri: RtkUri,
    peerIds: List<String>,
    onResult: (ChatFileError?) -> Unit,
  ) {
    // Returns before the upload finishes. The send runs on the serial scope and the result is
    // handed to clientResultScope, where Success becomes a null error and Failure passes its
    // ChatFileError.
    serialScope.launch {
      val result = chatController.sendImageMessageToPeers(imageUri, peerIds)

      clientResultScope.launch {
        when (result) {
          is Result.Success -> {
            onResult(null)
          }
          is Result.Failure -> {
            onResult(result.value)
          }
        }
      }
    }
  }

  fun sendFileMessage(fileUri: RtkUri, onResult: (ChatFileError?) -> Unit) {
    sendFileMessage(fileUri, listOf(), onResult)
  }

  fun sendFileMessage(fileUri: RtkUri, peerIds: List<String>, onResult: (ChatFileError?) -> Unit) {
    serialScope.launch {
      val result = chatController.sendFileMessageToPeers(fileUri, peerIds)

      clientResultScope.launch {
        when (result) {
          is Result.Success -> {
            onResult(null)
          }
          is Result.Failure -> {
            onResult(result.value)
          }
        }
      }
    }
  }

  // Because reversed has no default and follows offset, a caller who omits offset must pass
  // reversed and onResult by name.
  fun getMessages(
    timestamp: Long,
    size: Int,
    offset: Int = 0,
    reversed: Boolean,
    onResult: (GetMessagesResult?, String?) -> Unit,
  ) {
    serialScope.launch {
      val result = chatController.getMessagesPaginated(timestamp, size, offset, reversed)
      // Unlike the file senders, this switches context instead of launching, so the serial
      // coroutine waits until onResult has returned.
      withContext(Dispatchers.Main) {
        when (result) {
          is Result.Success -> {
            onResult(result.value, null)
          }
          is Result.Failure -> {
            onResult(null, result.value)
          }
        }
      }
    }
  }

  fun setCharacterLimit(characterLimit: Int): ChatConfigError? {
    return chatController.setCharacterLimit(characterLimit)
  }

  fun setMessageRateLimit(maxMessages: Int, intervalInSeconds: Long): ChatConfigError? {
    return chatController.setRateLimit(maxMessages, intervalInSeconds)
  }

  private fun setMessageRateLimit(
    maxMessages: Int,
    intervalInSeconds: Long,
    cooldownInSeconds: Long,
  ): ChatConfigError? {
    // The same as the public overload, plus a cooldown argument passed to the controller.
    return chatController.setRateLimit(maxMessages, intervalInSeconds, cooldownInSeconds)
  }
}
