/*
 * Wraps each Android Uri in RtkUri and forwards it to the matching RtkChat image or file send
 * call; the overloads without peerIds pass an empty list, and onResult is handed on unchanged.
 */
package com.mireto.realtimekit.chat

import android.net.Uri
import com.mireto.realtimekit.platform.RtkUri

fun RtkChat.sendImageMessage(imageUri: Uri, onResult: (ChatFileError?) -> Unit) {
    // Passes emptyList() for peerIds, the same call the two-argument overload below makes with an
    // empty list.
    sendImageMessage(RtkUri(imageUri), emptyList(), onResult)
}

fun RtkChat.sendImageMessage(imageUri: Uri, peerIds: List<String>, onResult: (ChatFileError?) -> Unit) {
    sendImageMessage(RtkUri(imageUri), peerIds, onResult)
}

fun RtkChat.sendFileMessage(fileUri: Uri, onResult: (ChatFileError?) -> Unit) {
    sendFileMessage(RtkUri(fileUri), emptyList(), onResult)
}

fun RtkChat.sendFileMessage(fileUri: Uri, peerIds: List<String>, onResult: (ChatFileError?) -> Unit) {
    sendFileMessage(RtkUri(fileUri), peerIds, onResult)
}
