package com.mireto.realtimekit.media

/**
 * An undetermined permission can still be requested; a granted one needs no request.
 */
interface IPermissionController {
	/**
	 * Checks if we can request permissions from the user.
	 * @return A `Boolean` indicating whether we can request permissions from the user. Returns `true` if permission request is possible, `false` otherwise.
	 */
	fun isPermissionUndetermined(permissionType: PermissionType): Boolean

	/**
	 * Checks if the specified permission is granted.
	 * @return A `Boolean` indicating whether the specified permission is granted.
	 */
	fun isPermissionGranted(permissionType: PermissionType): Boolean
	/**
	 * Requests audio and video permissions and returns the result
	 */
	suspend fun askPermissions(
		audioEnabled: Boolean,
		videoEnabled: Boolean,
	): Boolean

	/**
	 * Request audio and video permission
	 * Calls [onPermissionGranted] when the permissions are granted.
	 * If any permission is not granted [onPermissionDenied] lambda is called.
	 */
	suspend fun askPermissions(
		audioEnabled: Boolean,
		videoEnabled: Boolean,
		onPermissionGranted: () -> Unit,
		onPermissionDenied: () -> Unit
	)
}
