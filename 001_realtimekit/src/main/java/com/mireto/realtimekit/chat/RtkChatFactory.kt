/*
 * Builds a chat instance by wiring one single-thread coroutine scope, a file uploader for the
 * room, a rate limiter and the private-chat permissions into a socket controller. It then hands
 * that controller and the same scope to RtkChat.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.socketservice.ChatSocketServiceController
import com.mireto.realtimekit.network.IApiClient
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
    private val apiClient: IApiClient,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val roomUUID: String,
) {
    fun create(): RtkChat {
        // Each create() call starts a new dedicated thread; the controller and RtkChat share this
        // scope, so chat work runs serially on it.
        val chatCoroutineScope = CoroutineScope(newSingleThreadContext("RealtimeKitChat"))
        val chatFileUploader = DefaultChatFileUploader(roomUUID, apiClient)
        val messageRateLimiter = MessageRateLimiter()
        // The permission values are taken from privateChatPermissions here, once, at creation
        // time.
        val chatController =
            ChatSocketServiceController(
                selfParticipant = selfParticipant,
                socketService = sockratesSocketService,
                platformUtilsProvider = platformUtilsProvider,
                canSendPrivateChatText = privateChatPermissions.canSendText,
                canSendPrivateChatFile = privateChatPermissions.canSendFiles,
                chatFileUploader = chatFileUploader,
                messageRateLimiter = messageRateLimiter,
                scope = chatCoroutineScope,
        )

        return RtkChat(
            chatController = chatController,
            serialScope = chatCoroutineScope,
        )
    }
}
