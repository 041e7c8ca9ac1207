/*
 * Signals a failed consumer creation, carrying the task's options and a mutable timed-out flag.
 */
package com.mireto.realtimekit.internal.media.webrtc.consumer

class ConsumerCreationTaskException(
    internal val options: ConsumerCreationTaskOptions,
    internal var isTimedOut: Boolean = false,
    internal val name: String = "Consumer Creation Task Exception",
    override val message: String = "Consumer Creation Failed"
): Exception(message){}
