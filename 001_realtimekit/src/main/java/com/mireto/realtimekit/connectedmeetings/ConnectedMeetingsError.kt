/*
 * Defines the connected-meetings errors as a closed set: two fixed singletons and one failure that
 * carries a caller-supplied message, each tied to a numeric code from ConnectedMeetingsErrorUtils.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.RtkError

sealed class ConnectedMeetingsError(
  override val code: Int,
  override val message: String = ConnectedMeetingsErrorUtils.getErrorString(code),
) : RtkError {
  data object NotSupported : ConnectedMeetingsError(ConnectedMeetingsErrorUtils.ERR_CODE_NOT_SUPPORTED)

  data object PermissionDenied : ConnectedMeetingsError(ConnectedMeetingsErrorUtils.ERR_CODE_PERMISSION_DENIED)

  class OperationFailed(
    errorMessage: String,
  ) : ConnectedMeetingsError(
      code = ConnectedMeetingsErrorUtils.ERR_CODE_OPERATION_FAILED,
      message = errorMessage,
    )

  override fun toString(): String = ConnectedMeetingsErrorUtils.errorToString(this)
}
