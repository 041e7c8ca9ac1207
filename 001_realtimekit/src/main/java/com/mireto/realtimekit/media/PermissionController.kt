/*
 * Decides which media permissions to request and asks the platform for them, turning callback
 * answers into suspending calls. Both askPermissions overloads wrap askPermissionsImpl in a
 * cancellable coroutine that resumes when a grant or denial callback fires. askPermissionsImpl
 * first tries one combined platform request. Only if the platform does not handle it does it fall
 * back to separate microphone and camera requests, whose answers resolvePermissions merges. Camera
 * and microphone are recorded in a lock-guarded set once answered, and isPermissionUndetermined
 * consults that set when the platform itself cannot tell.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PermissionController(
    private val platformUtilsProvider: IRtkPlatformUtilsProvider
) : IPermissionController {
    /**
     * Permission types whose request has been answered; only CAMERA and MICROPHONE are ever added,
     * and only from askPermissionsImpl callbacks. All reads and writes go through
     * requestedPermissionsLock.
     */
    private val requestedPermissions = mutableSetOf<PermissionType>()
    private val requestedPermissionsLock = ReentrantLock()

    fun init() {}

    /**
     * The platform's own answer wins when it is non-null. Otherwise a permission counts as
     * undetermined only if no request for it was recorded and it is not granted. Example: platform
     * returns null, MICROPHONE is not in the set and not granted, so the result is true; after any
     * microphone answer it becomes false.
     */
    override fun isPermissionUndetermined(permissionType: PermissionType): Boolean {
        val platformAnswer = platformUtilsProvider.permissionUtils.isPermissionUndetermined(permissionType)
        if (platformAnswer != null) {
            return platformAnswer
        }
        val isNotRequested = requestedPermissionsLock.withLock { !requestedPermissions.contains(permissionType) }
        return isNotRequested && !isPermissionGranted(permissionType)
    }

    override fun isPermissionGranted(permissionType: PermissionType): Boolean {
        return platformUtilsProvider.permissionUtils.isPermissionGranted(permissionType)
    }

    override suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Suspends until askPermissionsImpl reports; the caller's callback runs first, then the
        // coroutine resumes with Unit. Cancellation reports a denial to the caller.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                onPermissionDenied()
            }

            askPermissionsImpl(
                audioEnabled = audioEnabled,
                videoEnabled = videoEnabled,
                onPermissionGranted = {
                    onPermissionGranted()
                    continuation.resume(Unit)
                },
                onPermissionDenied = {
                    onPermissionDenied()
                    continuation.resume(Unit)
                }
            )
        }
    }

    /**
     * Same flow as the callback overload, but the outcome is the resumed value: true on grant,
     * false on denial.
     */
    override suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                continuation.resume(false)
            }

            askPermissionsImpl(
                audioEnabled = audioEnabled,
                videoEnabled = videoEnabled,
                onPermissionGranted = {
                    continuation.resume(true)
                },
                onPermissionDenied = {
                    continuation.resume(false)
                }
            )
        }
    }

    private fun askPermissionsImpl(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Ensures the caller is notified at most once by the platform request
        var isNotified = false

        // Built in the order camera, microphone, then Bluetooth when the platform asks for it and
        // it is not already granted.
        val permissionsToAsk = arrayListOf<PermissionType>()

        if (videoEnabled) {
            permissionsToAsk.add(PermissionType.CAMERA)
        }

        if (audioEnabled) {
            permissionsToAsk.add(PermissionType.MICROPHONE)
        }

        if (platformUtilsProvider.permissionUtils.shouldRequestBluetoothPermission() && !(isPermissionGranted(PermissionType.BLUETOOTH))) {
            permissionsToAsk.add(PermissionType.BLUETOOTH)
        }

        val permissions = permissionsToAsk.map { permission ->
            Permission(permission, false)
        }

        // Combined request first. Its callbacks record camera and microphone (never Bluetooth) as
        // requested and check isNotified so only the first answer reaches the caller.
        val isHandled = platformUtilsProvider.permissionUtils.askPermissions(
            permissions,
            onPermissionsGranted = {
                if (!isNotified) {
                    requestedPermissionsLock.withLock {
                        if (videoEnabled) {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        if (audioEnabled) {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                    }
                    onPermissionGranted()
                    isNotified = true
                }
            },
            onPermissionsDenied = {
                if (!isNotified) {
                    requestedPermissionsLock.withLock {
                        if (videoEnabled) {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        if (audioEnabled) {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                    }
                    onPermissionDenied()
                    isNotified = true
                }
            }
        )

        // A true return means the combined request owns the answer; the per-type fallback below
        // runs only when it returns false.
        if (isHandled) return

        // Null means not yet answered, and resolvePermissions waits for non-null values. The
        // lambdas below capture these vars, so a later callback sees an earlier callback's result.
        var getAudioPermission: Boolean? = null
        var getVideoPermission: Boolean? = null

        if (audioEnabled || videoEnabled) {
            var anyPermissionHandled = false

            if (audioEnabled) {
                // Each microphone answer, grant or denial, records MICROPHONE as requested before
                // trying to resolve.
                val isAudioHandled = platformUtilsProvider.permissionUtils.askAudioPermissions(
                    {
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                        getAudioPermission = true
                        resolvePermissions(audioEnabled, videoEnabled, getAudioPermission, getVideoPermission, onPermissionGranted, onPermissionDenied)
                    },
                    {
                        getAudioPermission = false
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                        resolvePermissions(audioEnabled, videoEnabled, getAudioPermission, getVideoPermission, onPermissionGranted, onPermissionDenied)
                    }
                )
                if (isAudioHandled) {
                    anyPermissionHandled = true
                } else {
                    // An unhandled microphone request counts as denied so the pair can still
                    // resolve once the camera answers; for example, audio unhandled and then
                    // camera granted resolves to a denial.
                    getAudioPermission = false
                }
            }

            if (videoEnabled) {
                // Each camera answer records CAMERA as requested before trying to resolve,
                // mirroring the microphone path.
                val isVideoHandled = platformUtilsProvider.permissionUtils.askCameraPermissions(
                    {
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        getVideoPermission = true
                        resolvePermissions(audioEnabled, videoEnabled, getAudioPermission, getVideoPermission, onPermissionGranted, onPermissionDenied)
                    },
                    {
                        getVideoPermission = false
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        resolvePermissions(audioEnabled, videoEnabled, getAudioPermission, getVideoPermission, onPermissionGranted, onPermissionDenied)
                    }
                )
                if (isVideoHandled) {
                    anyPermissionHandled = true
                } else {
                    getVideoPermission = false
                    // No camera callback will ever fire, so resolution must start here. If the
                    // audio answer is already in, this reports the outcome now. Otherwise the
                    // later audio callback resolves, reading video as false.
                    if (anyPermissionHandled) {
                        resolvePermissions(audioEnabled, videoEnabled, getAudioPermission, getVideoPermission, onPermissionGranted, onPermissionDenied)
                    }
                }
            }

            // The platform handled neither request, so deny at once.
            if (!anyPermissionHandled) {
                onPermissionDenied()
            }
        } else {
            // Neither audio nor video was requested, so no per-type request is made and the result
            // is a denial.
            onPermissionDenied()
        }
    }

    // Reports the outcome only once every requested permission has an answer
    private fun resolvePermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        audioPermission: Boolean?,
        videoPermission: Boolean?,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Each branch matches the requested pair; when a needed answer is still null, the method
        // returns without calling either callback.
        when {
            audioEnabled && !videoEnabled -> {
                audioPermission?.let { granted ->
                    if (granted) onPermissionGranted() else onPermissionDenied()
                }
            }
            !audioEnabled && videoEnabled -> {
                videoPermission?.let { granted ->
                    if (granted) onPermissionGranted() else onPermissionDenied()
                }
            }
            audioEnabled && videoEnabled -> {
                if (audioPermission != null && videoPermission != null) {
                    // Both must be granted: audio true with video false gives a denial.
                    val areGranted = audioPermission && videoPermission
                    if (areGranted) onPermissionGranted() else onPermissionDenied()
                }
            }
            else -> {
                // A call with neither type requested counts as denied.
                onPermissionDenied()
            }
        }
    }
}
