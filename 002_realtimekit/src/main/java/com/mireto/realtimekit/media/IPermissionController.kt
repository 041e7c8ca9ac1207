package com.mireto.realtimekit.media

/**
 * Implementations report and request runtime access to the microphone and camera.
 */
interface IPermissionController  {

    val permissions: List<Permission>
    /**
     * Function checks if [permissionType] is granted.
     * @param permissionType Corresponding type of PermissionType for which permission
     * status will be checked.
     * @return [Boolean] representing whether permission is granted or not.
     */
    fun isPermissionGrated(permissionType: PermissionType): Boolean

    /**
     * Suspend function asks for permission from user.
     * @param audioEnabled Flag that is used for asking permission for Audio.
     * @param videoEnabled Flag that is used for asking permission for Camera.
     * @param onPermissionGranted Callback invoked when all permissions are granted
     * @param onPermissionDenied Callback invoked when any permission is denied
     */
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )

    /**
        A utility function that checks for missing permissions, and asks for permissions if they are not granted.

        @param audioEnabled True if audio permission is required
        @param videoEnabled True if video permission is required

        @return True if all permissions are granted, false otherwise
     */
    suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean

}
