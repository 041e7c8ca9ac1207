/*
 * Maps connected-meetings error codes to stock messages and error instances to short class names;
 * ConnectedMeetingsError uses the message lookup as its default text, which keeps each code paired
 * with its wording.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.ErrorStringProvider

internal object ConnectedMeetingsErrorUtils : ErrorStringProvider<ConnectedMeetingsError>() {
  const val ERR_CODE_NOT_SUPPORTED = 9000
  const val ERR_CODE_PERMISSION_DENIED = 9001
  const val ERR_CODE_OPERATION_FAILED = 9002

  /**
   * Codes outside 9000 to 9002 do not fail: they fall to the generic text, so 9003 yields "Unknown
   * connected meetings error."
   */
  fun getErrorString(errorCode: Int): String =
    when (errorCode) {
      ERR_CODE_NOT_SUPPORTED -> "Connected meetings feature is not supported."
      ERR_CODE_PERMISSION_DENIED -> "Permission denied for connected meetings action."
      ERR_CODE_OPERATION_FAILED -> "Connected meetings operation failed."
      else -> "Unknown connected meetings error."
    }

  /**
   * Any subclass without its own branch here reports the generic name ConnectedMeetingsError.
   */
  override fun getErrorClassName(error: ConnectedMeetingsError): String =
    when (error) {
      is ConnectedMeetingsError.NotSupported -> "NotSupported"
      is ConnectedMeetingsError.PermissionDenied -> "PermissionDenied"
      is ConnectedMeetingsError.OperationFailed -> "OperationFailed"
      else -> "ConnectedMeetingsError"
    }
}
