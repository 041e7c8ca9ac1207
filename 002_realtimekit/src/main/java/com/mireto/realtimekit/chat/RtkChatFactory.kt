/*
 * Builds a chat instance in which one single-thread dispatcher backs a coroutine scope shared by
 * the socket controller and the returned RtkChat, so chat work from both runs on that one thread.
 * The controller also gets the file uploader, the rate limiter and the text and file send
 * permissions.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.socketservice.ChatSocketServiceController
import com.mireto.realtimekit.network.PresignedUrlApiService
import com.mireto.realtimekit.network.info.PrivateChatPermissions
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

internal class RtkChatFactory(
    private val selfParticipant: RtkSelfParticipant,
    private val privateChatPermissions: PrivateChatPermissions,
    private val sockratesSocketService: SockratesSocketService,
    private val apiBaseUrl: String,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val roomUUID: String,
) {

    fun create(): RtkChat {
        // Every create() call starts a new dedicated thread, and the dispatcher is a closeable
        // resource.
        val chatDispatcher = newSingleThreadContext("RealtimeKitChat")
        val scope = CoroutineScope(chatDispatcher)
        // Uploads are tied to roomUUID and go through the presigned URL service at apiBaseUrl.
        val chatFileUploader =
            DefaultChatFileUploader(roomUUID, PresignedUrlApiService(apiBaseUrl))
        val messageRateLimiter = MessageRateLimiter()

        val chatController = ChatSocketServiceController(
            platformUtilsProvider,
            selfParticipant,
            privateChatPermissions.canSendText,
            privateChatPermissions.canSendFiles,
            sockratesSocketService,
            chatFileUploader,
            messageRateLimiter,
            scope,
        )
        return RtkChat(chatController, scope)
    }
}
