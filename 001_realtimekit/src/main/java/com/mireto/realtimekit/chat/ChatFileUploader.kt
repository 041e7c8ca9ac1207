package com.mireto.realtimekit.chat

import com.mireto.realtimekit.platform.PlatformFile

/**
 * Abstraction over the file upload step so chat code can send files without knowing the transport.
 */
interface ChatFileUploader {
    /**
     * Uploads a file to the chat service.
     *
     * @param file The PlatformFile to upload
     * @return Result containing the file location on success, or an error message on failure
     */
    suspend fun uploadFile(file: PlatformFile): UploadFileResult

    sealed interface UploadFileResult {
        /**
         * On success holds the location string returned by the upload.
         */
        data class Uploaded(val getLocation: String) : UploadFileResult
        /**
         * Failures are returned as values carrying a reason rather than thrown.
         */
        data class UploadFailed(val reason: String) : UploadFileResult
    }
}
