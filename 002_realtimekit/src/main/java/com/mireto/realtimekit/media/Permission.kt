/*
 * Pairs a permission type with a mutable flag telling whether it is granted.
 */
package com.mireto.realtimekit.media

data class Permission(
    val type: PermissionType,
    var isGranted: Boolean
)
