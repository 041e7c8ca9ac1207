/*
 * Marker annotation for classes, kept only in source and discarded when compiled.
 */
package com.mireto.realtimekit.internal

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class Poko
