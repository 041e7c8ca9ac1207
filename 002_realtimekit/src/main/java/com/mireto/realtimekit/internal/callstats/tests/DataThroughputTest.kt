/*
 * Measures data-channel throughput between the two peer connections set up by CallTest. Once ch1
 * opens, sendingStep sends 1024-byte packets about once a second for four seconds, and
 * onMessageReceived groups the received bytes into kbit/s samples taken at least one second apart.
 * Both paths share the sent and received byte counters and the stopSending flag. The test
 * completes only after sending has stopped and every sent byte has arrived, and it reports the
 * average of the samples together with getRoundTripTime's values.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.DataThroughputTestResults
import com.mireto.realtimekit.internal.callstats.models.RttStats
import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.shepeliev.webrtckmp.RtcConfiguration
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class DataThroughputTest(
    config: RtcConfiguration,
    done: (Any) -> Unit,
    failed: (String) -> Unit,
    coroutineScope: CoroutineScope,
    private val logger: Logger,
) :
    CallTest(
        config,
        isNotHostCandidate,
        done,
        failed,
        "DATA_THROUGHPUT_TEST",
        coroutineScope = coroutineScope,
        logger = logger,
    ) {
    /**
     * Built in init as 1024 'h' characters, so its char length equals its UTF-8 byte count and
     * length-based tallies on both ends agree.
     */
    private var samplePacket: String = ""
    private var maxNumberOfPacketsToSend: Int
    /**
     * A send step skips sending while ch1 already buffers at least this many bytes (1024 * 1 =
     * 1024).
     */
    private var bytesToKeepBuffered:Int
    private var testDurationSeconds: Long = 5
    private var testProgress: Long = 0
    private var stopSending: Boolean = false
    private var sentPayloadBytes = 0
    private var startTime: Instant?= null
    /**
     * Set on the first sendingStep call; onMessageReceived reads it, so messages must only arrive
     * after sending has begun.
     */
    private lateinit var lastBitrateMeasureTime: Instant
    private var receivedPayloadBytes = 0
    private var lastReceivedPayloadBytes = 0
    /**
     * Running sum of per-interval kbit/s samples; divided by bitRateSamples at completion.
     */
    private var finalBitrateSum: Long = 0
    private var bitRateSamples: Int = 0


    init {
        for (i in 0 until 1024) {
            samplePacket += "h"
        }
        maxNumberOfPacketsToSend = 1
        bytesToKeepBuffered = 1024 * maxNumberOfPacketsToSend
        testDurationSeconds = 4
    }

    private suspend fun getRoundTripTime(): RttStats {
        val obj1 = pc1.getStats()
        val obj2 = pc2.getStats()
        logger.debug("Send Stats: $obj1")
        logger.debug("Receive Stats: $obj2")
        // TODO fix these hardcoded values
        return RttStats(0, 0)
    }

    override val onOpenDC1: () -> Unit = {
        logger.debug("DataThroughputTest: On Open: ${ch1.readyState}")
        logger.debug("State change open, calling sending step")
        sendingStep()
    }

    override val onMessageDC2: suspend (ByteArray) -> Unit = { data ->
        coroutineScope.launch(block = DataThroughputTestOnMessageDC2Closure1x1(this, data))
    }

    internal suspend fun onMessageReceived(msg_: String) {

                this.receivedPayloadBytes += msg_.length;
                val now = Clock.System.now();
                val diff = (now - this.lastBitrateMeasureTime).inWholeMilliseconds;

                // Messages arriving less than 1000 ms after the last sample only add to
                // receivedPayloadBytes and count toward the next sample.
                if (diff >= 1000) {
                  // Bytes per millisecond, kept fractional so rates below 1 byte/ms still count.
                  val bitrate = (this.receivedPayloadBytes - this.lastReceivedPayloadBytes).toDouble() / diff;
                    // E.g. 1024 bytes over 1000 ms gives 1.024 bytes/ms, and 1.024 * 8000 = 8192,
                    // which divides by 1000 to 8.
                    finalBitrateSum += (bitrate * 1000 * 8.0).roundToLong() / 1000; // convert to kbit/s
                  this.bitRateSamples++;

                  this.lastReceivedPayloadBytes = this.receivedPayloadBytes;
                  this.lastBitrateMeasureTime = now;
                }

        // Completion requires both the end of sending and byte-for-byte equality of sent and
        // received payload totals.
        if (this.stopSending && this.sentPayloadBytes == this.receivedPayloadBytes) {
          val rttStats: RttStats = this.getRoundTripTime();
          // Integer average, e.g. samples 8, 8 and 9 give 25 / 3 = 8.
          val throughput = this.finalBitrateSum / this.bitRateSamples;

          val results = DataThroughputTestResults(rttStats.rtt, rttStats.backendRtt, throughput)

          testComplete(results);
        }
    }

    private fun sendingStep() {
        logger.debug("Entered sendingStep, startTime: $startTime")
        val now = Clock.System.now()
        // Only the first call fixes the start, so the duration is measured from the channel
        // opening.
        if (startTime == null) {
            startTime = now
            lastBitrateMeasureTime = now
        }

        val maxNumberOfPacketsToSend = this.maxNumberOfPacketsToSend;

        for (i in 0 until maxNumberOfPacketsToSend) {
            // If earlier packets are still queued, this step sends nothing and waits for the next
            // one.
            if(ch1.bufferedAmount >= bytesToKeepBuffered) {
               break
            }
            val sendPayload = samplePacket
            sentPayloadBytes += sendPayload.length
            val fromString = sendPayload.encodeToByteArray()
            logger.debug("Sending data from sendingStep")
             ch1.send(fromString)
        }

        val durationMs = (now - startTime!!).inWholeMilliseconds
        logger.debug(  "sendingStep: Duration: $durationMs")
        if (durationMs >= 1000 * testDurationSeconds) {
            this.stopSending = true;
            this.testProgress = 100;
        } else {
            // Percent complete, e.g. 2000 ms / (10 * 4) = 50.
            this.testProgress = durationMs / (10 * testDurationSeconds);
            // Reschedules itself every second until the duration check above sets stopSending.
            GlobalScope.launch {
                delay(1000)
                sendingStep()
            }
        }
    }
}
