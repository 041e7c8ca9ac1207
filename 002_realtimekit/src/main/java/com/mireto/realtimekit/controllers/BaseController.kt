/*
 * Base for controllers holding the shared container; init does nothing unless overridden.
 */
package com.mireto.realtimekit.controllers

internal abstract class BaseController(
    val controllerContainer: IControllerContainer
) {
    open fun init() {

    }
}
