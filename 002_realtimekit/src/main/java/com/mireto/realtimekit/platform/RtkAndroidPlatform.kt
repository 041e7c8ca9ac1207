/*
 * Supplies Android versions of platform hooks, all drawn from the host Activity or its
 * Application. Most members are getters recomputed on each read, so the battery level, device
 * strings and voice activity detector are fresh on every access. getPlatformFile reads a content
 * URI's name, size and MIME type through the ContentResolver. It then loads the whole content into
 * memory and returns null instead of throwing on any failure. listenForCrashes wraps the existing
 * default uncaught-exception handler rather than replacing it outright.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.media.sfu.audio.activity.AndroidAudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.AndroidVoiceActivityDetector
import com.mireto.realtimekit.media.sfu.audio.activity.AudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.VoiceActivityDetector
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.MediaStreamTrack
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class RtkAndroidPlatform(
    private val hostActivity: Activity,
) : IRtkPlatformUtils {
    override val androidApplicationContext: Any
        get() = hostActivity.application

    override val activity: Any
        get() = hostActivity

    /**
     * A new detector is built on every read, so callers that need one shared instance must keep it
     * themselves.
     */
    override val voiceActivityDetector: VoiceActivityDetector
        get() = AndroidVoiceActivityDetector()

    override fun getAudioSamplesProvider(track: MediaStreamTrack): AudioSamplesProvider = AndroidAudioSamplesProvider()

    override fun getUserDisplayableTime(time: Long): String {
        // Formats epoch milliseconds as 24-hour time in the device's default time zone: a time at
        // 14:05 local becomes "14:05". A new formatter is made on each call rather than shared.
        val dateFmt = SimpleDateFormat("HH:mm", Locale.US)
        return dateFmt.format(Date(time))
    }

    override fun listenForCrashes() {
        // handle java threads
        val default = Thread.getDefaultUncaughtExceptionHandler()

        // Installs a process-wide handler, and calling this again wraps the previous wrapper, so
        // each crash would be logged once per call.
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            // report error
            RtkLogger.error("unhandled_exception", throwable)
            if (BuildKonfig.debuggable) {
                throwable.printStackTrace()
            }
            // Passing on to the earlier handler keeps the normal crash behaviour, and if none was
            // set the exception is only logged.
            default?.uncaughtException(thread, throwable)
        }
    }

    override val osName: String
        get() = "android"
    override val osVersion: String
        get() = Build.VERSION.SDK_INT.toString()
    override val deviceInfo: String
        get() = "${Build.MODEL} | ${Build.MANUFACTURER} | ${Build.VERSION.SDK_INT}"

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c", with spaces as '+' rather than "%20".
     */
    override fun getUrlEncodedString(stringToEncode: String): String = URLEncoder.encode(stringToEncode, "UTF-8")

    override fun getPlatformFile(uri: RtkUri): PlatformFile? {
        // Returns null at once if the context is not an Application.
        val safeApiClientContext = (androidApplicationContext as? Application)?.applicationContext ?: return null
        // Ensure we're using the correct context
        val contentResolver: ContentResolver = safeApiClientContext.contentResolver
        val uriInner = uri.inner

        return try {
            // Try to get the file metadata
            contentResolver.query(uriInner, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                // An empty result with no rows yields null.
                if (cursor.moveToFirst()) {
                    val fileName = cursor.getString(nameIndex)
                    val fileSize = cursor.getLong(sizeIndex)
                    val mimeType = contentResolver.getType(uriInner)

                    // The whole file is read into one byte array, so memory use grows with file
                    // size.
                    val fileContent = readFileContent(contentResolver, uriInner)

                    return PlatformFile(
                        name = fileName,
                        content = fileContent,
                        size = fileSize,
                        mimeType = mimeType,
                    )
                }
            }
            null
        } catch (ex: FileNotFoundException) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", ex)
            null
        } catch (ex: IOException) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", ex)
            null
        } catch (ex: Exception) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", ex)
            null
        }
    }

    @Throws(FileNotFoundException::class, IOException::class)
    private fun readFileContent(
        contentResolver: ContentResolver,
        uri: Uri,
    ): ByteArray {
        // A null stream becomes an IOException, which getPlatformFile catches and turns into null.
        val inputStream = contentResolver.openInputStream(uri) ?: throw IOException("Could not open input stream to read file")
        return inputStream.use { it.readBytes() }
    }

    override val deviceModel: String
        get() = "${Build.MANUFACTURER} | ${Build.MODEL}"
    override val deviceType: String
        get() = "android"
    override val sdkType: String
        get() = "android-core"

    override val batteryLevel: String
        get() {
            // Get battery level
            val batteryManager =
                requireNotNull(ContextCompat.getSystemService(hostActivity, BatteryManager::class.java))
            // Capacity is a percentage from 0 to 100, returned as text such as "87".
            val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            return batteryLevel.toString()
        }

    override fun runOnMainThread(runnable: () -> Unit) {
        // Runs at once when already on the UI thread and otherwise posts to it, and does nothing
        // useful once the Activity's thread has stopped.
        hostActivity.runOnUiThread { runnable() }
    }

    /**
     * Sends log lines to standard output through println.
     */
    override val logPrinter: (String) -> Unit = ::println
}
