package com.zenvifen.vpn.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice message at a time: AAC in an MP4 container ("audio/mp4"), written to
 * cacheDir/support_outgoing. Needs RECORD_AUDIO.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Current input level, 0..1; 0 while not recording. */
    val amplitude: Float
        get() {
            val r = recorder ?: return 0f
            return try { (r.maxAmplitude / 32767f).coerceIn(0f, 1f) } catch (_: Exception) { 0f }
        }

    /** Starts a new recording, dropping any unfinished one. False when the recorder can't start. */
    fun start(): Boolean {
        cancel()
        val dir = File(context.cacheDir, "support_outgoing").apply { mkdirs() }
        val out = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            r.release()
            out.delete()
            false
        }
    }

    /** Ends the recording: the file and its length in ms, or null if nothing usable was recorded. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val out = file
        val durationMs = (SystemClock.elapsedRealtime() - startedAt).toInt()
        recorder = null
        file = null
        return try {
            r.stop()
            out?.let { it to durationMs }
        } catch (e: RuntimeException) {
            // stop() throws when no data was captured, e.g. right after start.
            out?.delete()
            null
        } finally {
            r.release()
        }
    }

    /** Discards the recording in progress, if any, and deletes its file. */
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        try { r.stop() } catch (_: RuntimeException) {}
        r.release()
        file?.delete()
        file = null
    }
}
