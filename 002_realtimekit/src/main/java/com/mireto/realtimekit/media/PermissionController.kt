/*
 * Requests camera, microphone and possibly Bluetooth permissions through the platform permission
 * utilities and reports a single grant-or-deny outcome. The two suspending askPermissions
 * overloads wrap the callback-based _askPermissions with suspendCoroutine, resuming with true or
 * false, or with Unit after the caller's callback. _askPermissions rebuilds the shared
 * _permissions list and first offers it to the platform's batch request. Only if that call returns
 * false does it fall back to separate audio and camera requests, whose answers
 * checkPermissionResults combines. isNotified ensures the batch path passes only its first
 * callback to the caller.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.controllers.IControllerContainer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionController(controller: IControllerContainer) : BaseController(controller), IPermissionController {

    /**
     * Returns a copy made with toList, so callers get a snapshot and cannot change the list that
     * is refilled on each request.
     */
    override val permissions: List<Permission>
        get() = _permissions.toList()

    private val _permissions = mutableListOf<Permission>()

    /**
     * Reset at the start of each request, so an earlier request's answer does not block callbacks
     * of the next one.
     */
    private var isNotified = false

    /**
     * Suspends until _askPermissions reports an outcome, then resumes with true on grant and false
     * on denial.
     */
    override suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean) = suspendCoroutine<Boolean> {
        _askPermissions(audioEnabled, videoEnabled, {
            it.resume(true)
        }, {
            it.resume(false)
        })
    }

    /**
     * @param audioEnabled Asks microphone if true and store it
     * @param videoEnabled Asks camera if true and store it
     */
    override suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean, onPermissionGranted: () -> Unit, onPermissionDenied: () -> Unit) = suspendCoroutine<Unit> {
        _askPermissions(audioEnabled, videoEnabled, {
            onPermissionGranted()
            // The caller's callback runs before the coroutine resumes, so its work is done by the
            // time askPermissions returns.
            it.resume(Unit)
        }, {
            onPermissionDenied()
            it.resume(Unit)
        })
    }

    private fun _askPermissions(audioEnabled: Boolean, videoEnabled: Boolean, onPermissionGranted: () -> Unit, onPermissionDenied: () -> Unit) {
        isNotified = false
        // Order is camera, then microphone, then Bluetooth when the platform says it is needed,
        // and _permissions keeps this order.
        val permissionRequestOrder = mutableListOf<PermissionType>()
        if (videoEnabled) {
            permissionRequestOrder.add(PermissionType.CAMERA)
        }
        if (audioEnabled) {
            permissionRequestOrder.add(PermissionType.MICROPHONE)
        }
        if (controllerContainer.platformUtilsProvider.permissionUtils.shouldRequestBluetoothPermission()) {
            permissionRequestOrder.add(PermissionType.BLUETOOTH)
        }

        // The previous request's entries are discarded, and every new entry starts with isGranted
        // false.
        _permissions.clear()
        permissionRequestOrder.forEach { _permissions.add(Permission(it, false)) }

        // A true return means the platform reports the outcome itself through these callbacks, so
        // the fallback requests below are skipped.
        val callbacksHandled = controllerContainer.platformUtilsProvider.permissionUtils.askPermissions(_permissions, {
            if (!isNotified) {
                onPermissionGranted()
                isNotified = true
            }
        }, {
            if (!isNotified) {
                onPermissionDenied()
                isNotified = true
            }
        })
        if (callbacksHandled) {
            return
        }

        // Captured and shared by the callbacks below, where null means no answer yet; an outcome
        // is reported only once each requested value is set.
        var audioPermission: Boolean? = null
        var videoPermission: Boolean? = null

        when {
            // With neither audio nor video requested, checkPermissionResults reaches its else
            // branch and reports denial at once.
            !audioEnabled && !videoEnabled -> {
                checkPermissionResults(
                    audioEnabled,
                    videoEnabled,
                    audioPermission,
                    videoPermission,
                    onPermissionGranted,
                    onPermissionDenied
                )
                return
            }
            else -> {
            }
        }

        // Both requests can be issued back to back, and whichever answers last triggers the
        // combined outcome. For example, a microphone grant leaves videoPermission null, so
        // nothing is reported; a later camera denial gives true and false, so onPermissionDenied
        // runs.
        if (audioEnabled) {
            controllerContainer.platformUtilsProvider.permissionUtils.askAudioPermissions({
                audioPermission = true
                checkPermissionResults(audioEnabled, videoEnabled, audioPermission, videoPermission, onPermissionGranted, onPermissionDenied)
            }, {
                audioPermission = false
                checkPermissionResults(audioEnabled, videoEnabled, audioPermission, videoPermission, onPermissionGranted, onPermissionDenied)
            })
        }

        if (videoEnabled) {
            controllerContainer.platformUtilsProvider.permissionUtils.askCameraPermissions({
                videoPermission = true
                checkPermissionResults(audioEnabled, videoEnabled, audioPermission, videoPermission, onPermissionGranted, onPermissionDenied)
            }, {
                videoPermission = false
                checkPermissionResults(audioEnabled, videoEnabled, audioPermission, videoPermission, onPermissionGranted, onPermissionDenied)
            })
        }
    }

    // Reports a result only once every requested permission has an answer
    private fun checkPermissionResults(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        audioPermission: Boolean?,
        videoPermission: Boolean?,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        when {
            // When both are requested, one denial is enough for denied, and only two grants give
            // granted.
            audioEnabled && videoEnabled -> {
                if (audioPermission != null && videoPermission != null) {
                    when {
                        audioPermission && videoPermission -> onPermissionGranted()
                        else -> onPermissionDenied()
                    }
                }
            }
            audioEnabled && !videoEnabled -> {
                if (audioPermission != null) {
                    when (audioPermission) {
                        true -> onPermissionGranted()
                        else -> onPermissionDenied()
                    }
                }
            }
            !audioEnabled && videoEnabled -> {
                if (videoPermission != null) {
                    when (videoPermission) {
                        true -> onPermissionGranted()
                        else -> onPermissionDenied()
                    }
                }
            }
            else -> {
                // Reached only when neither media type was requested.
                onPermissionDenied()
            }
        }
    }

    override fun init() {
        super.init()
    }

    /**
     * Asks the platform about one type by wrapping it in a new Permission whose isGranted starts
     * false.
     */
    override fun isPermissionGrated(permissionType: PermissionType): Boolean {
        return controllerContainer
            .platformUtilsProvider
            .permissionUtils
            .isPermissionGranted(Permission(permissionType, false))
    }
}
