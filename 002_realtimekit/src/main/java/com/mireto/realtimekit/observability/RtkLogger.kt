package com.mireto.realtimekit.observability

import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.platform.IRtkPlatformUtils
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import io.ktor.utils.io.core.toByteArray
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.format.format
import kotlinx.datetime.toLocalDateTime

/** Static class that handles logging to different sinks */
object RtkLogger {

  internal val logMutex = DeadlockDetectingMutex()
  internal val logId: AtomicInt = atomic(0)
  private var logPrinter: ((String) -> Unit) = RtkLoggerLogPrinterClosure
  internal val logs = arrayListOf<RtkLog>()
  private var apiClient: IApiClient? = null
  private var meetingMetaData: MeetingMetaData? = null

  private val serialScope: CoroutineScope =
      CoroutineScope(Dispatchers.IO + CoroutineName("RtkLogger"))

  /** Processes pending logs, then waits [tickInMillis], forever */
  internal suspend fun startTimerContinuous(tickInMillis: Long) {
    // This never returns on its own and stops only when the enclosing coroutine is cancelled.
    // Errors from processLogs are caught inside it, so they do not end the loop.
    while (true) {
      processLogs()
      delay(tickInMillis)
    }
  }

  /** Pushes logs to remote */
  internal suspend fun processLogs(shouldPushAll: Boolean = false) {
    // Both values are set only by init, so before init this returns without sending and logs keep
    // accumulating in memory.
    val currentMeetingMetaData = meetingMetaData ?: return
    val currentApiClient = apiClient ?: return

    try {
      // The copy is taken under the lock and the upload runs outside it, so logging is not blocked
      // during network calls. At most 500 oldest entries go per run unless a full push is
      // requested.
      val workingLogs =
          logMutex.withLock { logs.take(if (shouldPushAll) Int.MAX_VALUE else 500) }
      if (workingLogs.isEmpty()) return

      val postLogBody =
          PostRtkLogs(
              logs = workingLogs.map(RtkLog::asMap),
              logVersion = "mobile-core",
              metaData = currentMeetingMetaData,
          )

      // Limit remote payload size, measured in kilobytes of the encoded JSON.
      // When oversize, keep only WARN and ERROR logs.
      val payloadJson = BaseApiService.json.encodeToString(PostRtkLogs.serializer(), postLogBody)
      // Integer division truncates toward zero, so any payload under 1024 bytes counts as 0 KB,
      // and 150 KB is only exceeded once the encoded JSON reaches 154,624 bytes (151 × 1024).
      val byteSize = (payloadJson.toByteArray().size / 1024)
      val workingLogsPostPayloadLimit =
          if (byteSize > 150) {
              // The fallback is not size-checked again. If WARN and ERROR logs alone exceed the
              // limit, they are still sent in full, and an empty list is sent when none match.
              PostRtkLogs(
                  logs =
                      workingLogs
                          .filter { it.level == LogSeverity.Warn || it.level == LogSeverity.Error }
                          .map(RtkLog::asMap),
                  logVersion = "mobile-core",
                  metaData = currentMeetingMetaData,
              )
          } else postLogBody

      currentApiClient.uploadLogs(workingLogsPostPayloadLimit)

      // This removes the whole taken batch, including the INFO and DEBUG entries dropped by the
      // oversize filter, so those entries are discarded rather than retried. Logs appended while
      // the upload ran are not in workingLogs and stay queued.
      logMutex.withLock { logs.removeAll(workingLogs) }
    } catch (e: Exception) {
      // Failures are ignored; unsent logs stay queued for the next run
    }
  }

  internal fun init(
      apiClient: IApiClient,
      metaController: IMetaController,
      platformUtils: IRtkPlatformUtils
  ) {
    this.apiClient = apiClient
    logPrinter = platformUtils.logPrinter
    meetingMetaData =
        MeetingMetaData(
            metaController.peerId,
            metaController.userId,
            metaController.meetingId,
            metaController.orgId,
            sdkVersion = BuildKonfig.sdkVersion,
            isMobile = true,
            deviceInfo = platformUtils.getDeviceInfo(),
            deviceModel = platformUtils.getDeviceModel(),
            deviceType = platformUtils.getDeviceType(),
            sdkType = platformUtils.getSdkType(),
            batteryLevel = platformUtils.getBatteryLevel(),
            osVersion = platformUtils.getOsVersion(),
        )
    // Metadata and client are assigned before the launch, so any processing started by the closure
    // sees them already set.
    serialScope.launch(block = RtkLoggerInitClosure())
  }

  /**
   * Sets meetingId and orgId after init.
   *
   * @param organizationId Organization ID
   * @param meetingId Meeting ID
   */
  fun setPostInitInfo(organizationId: String, meetingId: String) {
    // Before init, meetingMetaData is null, so this call and setUiKitSdkInfo do nothing and their
    // values are lost.
    meetingMetaData = meetingMetaData?.copy(meetingId = meetingId, organizationId = organizationId)
  }

  /**
   * Sets the UI kit SDK name and version sent with logs
   */
  fun setUiKitSdkInfo(sdkName: String, sdkVersion: String) {
      meetingMetaData = meetingMetaData?.copy(
          uiKitSdkName = sdkName,
          uiKitSdkVersion = sdkVersion
      )
  }

  /** Add info log to be tracked remotely */
  fun info(message: String, attr: Map<String, String>? = null) {
    log(message = message, severity = LogSeverity.Info, attr = attr)
  }

  /** Add debug log to be tracked remotely */
  fun debug(message: String, attr: Map<String, String>? = null) {
    log(message = message, severity = LogSeverity.Debug, attr = attr)
  }

  /** Add debug log to be tracked remotely */
  fun debug(message: String, cause: Throwable) {
    log(
        message = message,
        severity = LogSeverity.Debug,
        attr =
            mapOf(
          "error.message" to cause.message,
          "error.stack" to cause.stackTraceToString(),
          "error.isException" to "true",
            ),
    )
  }
  /** Add error log to be tracked remotely */
  fun error(message: String, attr: Map<String, String>? = null) {
    log(message = message, severity = LogSeverity.Error, attr = attr)
  }

  /** Add error log to be tracked remotely */
  fun error(message: String, cause: Throwable) {
    log(
        message = message,
        severity = LogSeverity.Error,
        attr =
            mapOf(
          "error.message" to cause.message,
          "error.stack" to cause.stackTraceToString(),
          "error.isException" to "true",
            ),
    )
  }

  /** Add warning log to be tracked remotely */
  fun warn(message: String, attr: Map<String, String>? = null) {
    log(message = message, severity = LogSeverity.Warn, attr = attr)
  }

  /** Add warning log to be tracked remotely */
  fun warn(message: String, cause: Throwable) {
    log(
        message = message,
        severity = LogSeverity.Warn,
        attr =
            mapOf(
          "error.message" to cause.message,
          "error.stack" to cause.stackTraceToString(),
          "error.isException" to "true",
            ),
    )
  }

  /** Add warning log to be tracked remotely */
  fun warn(message: String, attr: Map<String, String>? = null, cause: Throwable) {
    log(
        message = message,
        severity = LogSeverity.Warn,
        attr =
            (attr ?: emptyMap()) +
                mapOf(
                    "error.message" to cause.message,
                    "error.stack" to cause.stackTraceToString(),
                    "error.isException" to "true",
            ),
    )
  }

  private val dateTimeFormat =
      DateTimeComponents.Format { byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'") }

  /** Gets current UTC Timestamp */
  internal fun currentUTCTimestamp(): String =
      dateTimeFormat.format {
        // The pattern writes six fractional digits, so precision below what the clock provides is
        // zero-padded. A fixed 'Z' is correct only because the time is converted to UTC.
        setDateTime(Clock.System.now().toLocalDateTime(TimeZone.UTC))
      }

  /** Base implementation of log */
  private fun log(message: String, severity: LogSeverity, attr: Map<String, String?>? = null) {
    // Console printing happens on the caller's thread and only in debuggable builds, while the
    // remote queue gets every severity regardless.
    if (BuildKonfig.debuggable) logPrinter("RTKitLog:: ${severity} $message")
    // The entry is queued asynchronously, so a call to processLogs made right after log may not
    // see it yet.
    serialScope.launch(block = RtkLoggerLogClosure(severity, message, attr))
  }

  /** Push all logs immediately to remote */
  internal fun pushAllNow() {
    serialScope.launch(block = RtkLoggerPushAllNowClosure())
  }
}
