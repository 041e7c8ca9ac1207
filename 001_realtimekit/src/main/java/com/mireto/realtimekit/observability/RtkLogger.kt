package com.mireto.realtimekit.observability

import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.platform.IRtkPlatformUtils
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.format.format

/**
 * Internal logger with centralized logic for formatting and pushing logs to the observability endpoint.
 */
public object RtkLogger {
    // Keys for attribute map
    private const val ATTR_MAP_ERROR_MESSAGE_KEY: String = "error.message"
    private const val ATTR_MAP_ERROR_STACK_KEY: String = "error.stack"
    private const val ATTR_MAP_IS_EXCEPTION_KEY: String = "error.isException"

    internal val logMutex: DeadlockDetectingMutex = DeadlockDetectingMutex()
    /**
     * Severities are compared by enum ordinal, so the order of declarations in LogSeverity sets
     * which levels pass the threshold. The default is Debug.
     */
    private val minLogSeverityOrdinal: AtomicInt = atomic(LogSeverity.Debug.ordinal)
    private val serialScope: CoroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("RtkLogger"))
    private var meetingMetaData: MeetingMetaData? = null
    private val dateTimeFormat: DateTimeFormat<DateTimeComponents> =
        DateTimeComponents.Format {
            // The pattern gives six fractional digits and a literal Z. Line 250 converts the time
            // to UTC first, so the Z suffix is accurate.
            byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
        }
    /**
     * This list is not thread-safe by itself. Reads and removals in processLogs hold logMutex.
     */
    internal val logs = ArrayList<RtkLog>()
    /**
     * The default follows the build's debuggable flag until enableLogging overrides it.
     */
    private val loggingEnabled: AtomicBoolean = atomic(BuildKonfig.debuggable)

    // will set by init
    private var logPrinter: (String) -> Unit = RtkLoggerLogPrinterClosure

    private var apiClient: IApiClient? = null

    /**
     * Initializes the logger with the necessary dependencies.
     */
    internal fun init(
        apiClient: IApiClient,
        metaController: IMetaController,
        platformUtils: IRtkPlatformUtils,
    ) {
        this.apiClient = apiClient
        this.logPrinter = platformUtils.logPrinter // this will be set before log
        meetingMetaData =
            MeetingMetaData(
                peerId = metaController.peerId,
                user = metaController.userId,
                meetingId = metaController.meetingId,
                organizationId = metaController.orgId,
                sdkVersion = BuildKonfig.sdkVersion,
                isMobile = true,
                deviceInfo = platformUtils.deviceInfo,
                deviceModel = platformUtils.deviceModel,
                deviceType = platformUtils.deviceType,
                sdkType = platformUtils.sdkType,
                batteryLevel = platformUtils.batteryLevel,
                osVersion = platformUtils.osVersion,
            )
        serialScope.launch(block = RtkLoggerInitClosure())
    }

    /**
     * Logs an informational message.
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     */
    public fun info(
        message: String,
        attr: Map<String, String>? = null,
    ) {
        log(message, LogSeverity.Info, attr)
    }

    /**
     * Logs a warning message.
     *
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     * @param cause The throwable that caused this warning (will be logged with stack trace)
     */
    public fun warn(
        message: String,
        attr: Map<String, String>? = null,
        cause: Throwable,
    ) {
        // With `+`, the error keys replace any caller attribute with the same name, because the
        // right-hand map wins.
        val updatedAttributes =
            (attr ?: mapOf()) +
                mapOf(
                    ATTR_MAP_ERROR_MESSAGE_KEY to cause.message,
                    ATTR_MAP_ERROR_STACK_KEY to cause.stackTraceToString(),
                    ATTR_MAP_IS_EXCEPTION_KEY to true.toString(),
                )
        log(message, LogSeverity.Warn, updatedAttributes)
    }

    /**
     * Logs a warning message.
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     */
    public fun warn(
        message: String,
        attr: Map<String, String>? = null,
    ) {
        log(message, LogSeverity.Warn, attr)
    }

    /**
     * Logs a warning with a throwable cause.
     * @param message The message to log.
     * @param cause The throwable that is the cause of the warning.
     */
    public fun warn(
        message: String,
        cause: Throwable,
    ) {
        log(
            message,
            LogSeverity.Warn,
            mapOf(
                ATTR_MAP_ERROR_MESSAGE_KEY to cause.message,
                ATTR_MAP_ERROR_STACK_KEY to cause.stackTraceToString(),
                ATTR_MAP_IS_EXCEPTION_KEY to true.toString(),
            ),
        )
    }

    /**
     * Logs an error message.
     *
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     */
    public fun error(
        message: String,
        attr: Map<String, String>? = null,
    ) {
        log(message, LogSeverity.Error, attr)
    }

    /**
     * Logs an error with a throwable cause.
     *
     * @param message The message to log.
     * @param cause The throwable that is the cause of the error.
     */
    public fun error(
        message: String,
        cause: Throwable,
    ) {
        log(
            message,
            LogSeverity.Error,
            mapOf(
                ATTR_MAP_ERROR_MESSAGE_KEY to cause.message,
                ATTR_MAP_ERROR_STACK_KEY to cause.stackTraceToString(),
                ATTR_MAP_IS_EXCEPTION_KEY to true.toString(),
            ),
        )
    }

    /**
     * Logs an error with optional attributes and a throwable cause.
     *
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     * @param cause The throwable that is the cause of the error.
     */
    public fun error(
        message: String,
        attr: Map<String, String>? = null,
        cause: Throwable,
    ) {
        // With `+`, the error keys replace any caller attribute with the same name, because the
        // right-hand map wins.
        val updatedAttributes =
            (attr ?: mapOf()) +
                mapOf(
                    ATTR_MAP_ERROR_MESSAGE_KEY to cause.message,
                    ATTR_MAP_ERROR_STACK_KEY to cause.stackTraceToString(),
                    ATTR_MAP_IS_EXCEPTION_KEY to true.toString(),
                )
        log(message, LogSeverity.Error, updatedAttributes)
    }

    /**
     * Logs a debug message.
     * @param message The message to log.
     * @param attr Optional attributes for additional context.
     */
    public fun debug(
        message: String,
        attr: Map<String, String>? = null,
    ) {
        log(message, LogSeverity.Debug, attr)
    }

    /**
     * Logs a debug message with a throwable cause.
     */
    public fun debug(
        message: String,
        cause: Throwable,
    ) {
        log(
            message,
            LogSeverity.Debug,
            mapOf(
                ATTR_MAP_ERROR_MESSAGE_KEY to cause.message,
                ATTR_MAP_ERROR_STACK_KEY to cause.stackTraceToString(),
                ATTR_MAP_IS_EXCEPTION_KEY to true.toString(),
            ),
        )
    }

    /**
     * set sdk name and version based on enabled sdk from UiKit
     */
    public fun setUiKitSdkInfo(
        sdkName: String,
        sdkVersion: String,
    ) {
        // This has no effect before init, because copy is applied only when metadata already
        // exists. Values passed earlier are dropped.
        meetingMetaData =
            meetingMetaData?.copy(
                uiKitSdkName = sdkName,
                uiKitSdkVersion = sdkVersion,
            )
    }

    /**
     * Generates a UTC timestamp with microsecond precision.
     */
    internal fun currentUTCTimestamp(): String =
        dateTimeFormat.format {
            setDateTime(
                Clock.System
                    .now()
                    .toLocalDateTime(TimeZone.UTC),
            )
        }

    /**
     * Enables or disables printing of logs and sets the minimum severity that gets printed.
     */
    internal fun enableLogging(
        enabled: Boolean,
        minSeverity: LogSeverity,
    ) {
        loggingEnabled.value = enabled
        // The ordinal is stored so that log can compare it without locking, since it is an atomic
        // read.
        minLogSeverityOrdinal.value = minSeverity.ordinal
    }

    internal suspend fun startTimerContinuous(tickInMillis: Long) {
        // This loop never ends by itself. It stops only when the surrounding coroutine is
        // cancelled, which happens at delay.
        while (true) {
            // Process logs without forcing all logs.
            processLogs()
            // The wait starts after a pass finishes, so passes never overlap. The time between
            // starts is the tick plus the upload time.
            delay(tickInMillis.milliseconds)
        }
    }

    /**
     * Processes a batch of log entries from the pending queue and sends them to the backend.
     *
     * This method:
     * 1. Validates preconditions (meeting metadata, API client availability)
     * 2. Extracts a batch of logs based on the [shouldPushAll] parameter
     * 3. Transforms logs to network-ready format via [RtkLog.asMap]
     * 4. Uploads logs to the observability endpoint
     * 5. Removes successfully uploaded logs from the pending queue
     *
     * Threading Model:
     * - Uses [DeadlockDetectingMutex] to ensure only one coroutine processes logs at a time
     * - Mutex is held during both read and write operations to maintain FIFO consistency
     * - Deadlock detection prevents silent hangs by failing fast when re-entrant locks are attempted
     *
     * Lifecycle:
     * - Called periodically by [startTimerContinuous]
     * - Called on-demand by [pushAllNow] for immediate upload requests
     *
     * @param shouldPushAll If true, processes entire backlog in one batch (for [pushAllNow]).
     *                      If false, processes at most 500 logs (for periodic uploads).
     * @throws Nothing - All exceptions are swallowed to prevent disrupting periodic logging
     */
    internal suspend fun processLogs(shouldPushAll: Boolean = false): Unit =
        try {
            // Both fields are read into locals once, so a concurrent init or setPostInitInfo
            // cannot swap them between the null check and their use in the upload.
            val meetingMetaData = meetingMetaData
            val apiClient = apiClient
            // Nothing is uploaded before init has set both the metadata and the client. Queued
            // logs are kept until then, not dropped.
            if (meetingMetaData == null || apiClient == null) {
                return
            }

            // 1. Safely retrieve a batch of logs without removing them from the source.
            // withLock ensures thread-safety.
            val logsToBeProcessed =
                logMutex.withLock {
                    // We are working with mutable list internally, ensure proper synchronisation
                    // when modifying the underlying data structure.
                    if (shouldPushAll) {
                        // Int.MAX_VALUE takes the whole backlog as it stands when the lock is
                        // held. The result is a separate list, so the upload can run outside the
                        // lock.
                        logs.take(Int.MAX_VALUE)
                    } else {
                        // Periodic uploads send at most 500 entries per pass, so a backlog of
                        // 1,200 takes three ticks: 500, then 500, then 200. Entries logged in the
                        // meantime stay queued behind them.
                        logs.take(500)
                    }
                }
            // An empty queue returns early, so no request is sent with zero logs.
            if (logsToBeProcessed.isEmpty()) {
                return
            }

            // 2. Transform and upload the batch
            val postRtkLogs =
                PostRtkLogs(
                    meetingMetaData = meetingMetaData,
                    logs = logsToBeProcessed.map { it.asMap() },
                    observabilityTag = "mobile-core",
                )
            apiClient.uploadLogs(postRtkLogs)

            // 3. If the upload is successful, safely remove the processed logs.
            logMutex.withLock<Unit> {
                // Entries are removed only after uploadLogs returns without throwing. If the
                // upload fails, the catch below skips this step and the same batch is offered
                // again on the next pass. Entries appended while the upload ran are not in the
                // batch, so they stay queued.
                logs.removeAll(logsToBeProcessed)
            }
        } catch (_: Exception) {
            // Swallow what we are unable to log. It's fine to lose a few logs!
        }

    public fun setPostInitInfo(
        organizationId: String,
        meetingId: String,
    ) {
        // This has no effect before init, because copy is applied only when metadata already
        // exists. Values passed earlier are dropped.
        meetingMetaData =
            meetingMetaData?.copy(
                organizationId = organizationId,
                meetingId = meetingId,
            )
    }

    /**
     * Force processing of all pending logs immediately.
     */
    internal suspend fun pushAllNow() {
        try {
            // processLogs already catches Exception. This outer catch adds nothing but keeps the
            // call from throwing.
            processLogs(true)
        } catch (_: Exception) {
            // Swallow what we are unable to log. It's fine to lose a few logs!
        }
    }

    /**
     * Ensure all pending logs are processed before continuing.
     */
    internal suspend fun drain() {
        // join suspends until the drain block finishes. Callers therefore continue only after it
        // has run.
        serialScope.launch(block = RtkLoggerDrainClosure2()).join()
    }

    private fun log(
        message: String,
        severity: LogSeverity,
        attr: Map<String, String?>? = null,
    ) {
        // Printing is controlled by the enabled flag and the severity threshold. Line 381 still
        // runs for every call, so the filter limits only what is printed.
        if (loggingEnabled.value && severity.ordinal >= minLogSeverityOrdinal.value) {
            logPrinter.invoke("RTKitLog:: $severity $message")
            // The stack is printed only when a cause was passed, because only the cause overloads
            // set this key. It is printed as its own call after the summary line.
            val stack = attr?.get(ATTR_MAP_ERROR_STACK_KEY)
            if (stack != null) {
                logPrinter.invoke(stack)
            }
        }
        // Every call is handed to the logger's own scope, whatever the printing filter decided.
        // The caller never waits for the lock.
        serialScope.launch(block = RtkLoggerLogClosure(severity, message, attr))
    }

    internal val logId: AtomicInt = atomic(0)
}
