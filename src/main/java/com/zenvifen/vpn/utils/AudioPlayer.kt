/*
 * Plays one local audio file at a time and publishes its progress as a StateFlow for the UI.
 * toggle either pauses or resumes the player for the current key, or stops everything and prepares
 * a new MediaPlayer asynchronously. Once the player is prepared, the key and state are set, and a
 * main-looper ticker polls the position every 50 ms while playback continues. seekTo moves the
 * current player. stop, which also runs on completion and on errors, releases the player and
 * resets the state to defaults. The mutable fields have no synchronization, and the ticker runs on
 * the main looper.
 */
package com.zenvifen.vpn.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Глобальный однотрековый проигрыватель для локальных файлов. Хранит
 * StateFlow с ключом играющего файла и позицией. Все play/pause/seek идут через
 * [toggle]/[seekTo] — MediaPlayer всегда один.
 */
object AudioPlayer {

    /**
     * The default instance means nothing is loaded. stop restores exactly this instance.
     */
    data class State(
        val playingKey: String? = null,
        val isPlaying: Boolean = false,
        val positionMs: Int = 0,
        val durationMs: Int = 0,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    /**
     * Set only once preparation completes. While a player is preparing, a second toggle with the
     * same key takes the new-file path and restarts it.
     */
    private var currentKey: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            // After stop clears the player, a pending tick does nothing.
            val p = player ?: return
            try {
                // The ticker reschedules itself only while playing, so pausing ends the loop. An
                // exception also ends it silently.
                if (p.isPlaying) {
                    // copy keeps playingKey and isPlaying and updates only the timing fields.
                    _state.value = _state.value.copy(
                        positionMs = p.currentPosition,
                        // Если длительность ещё неизвестна, сохраняем прежнюю.
                        durationMs = if (p.duration > 0) p.duration else _state.value.durationMs,
                    )
                    // Тик каждые ~50мс — плавный progress-bar.
                    handler.postDelayed(this, 50)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Начать/поставить на паузу/возобновить локальный файл по ключу [key]. */
    fun toggle(context: Context, key: String, file: File) {
        val current = currentKey == key
        // Pause or resume applies only to the already prepared player of the same key.
        if (current && player != null) {
            val p = player!!
            if (p.isPlaying) {
                p.pause()
                _state.value = _state.value.copy(isPlaying = false)
                // Removes pending ticks so no position updates arrive while paused.
                handler.removeCallbacks(ticker)
            } else {
                p.start()
                _state.value = _state.value.copy(isPlaying = true)
                // Restarts the polling loop that pausing stopped.
                handler.post(ticker)
            }
            return
        }
        // Чужой ключ — сносим предыдущий, запускаем новый.
        stop()
        try {
            // The player is stored before setDataSource, so if that throws, stop in the catch
            // still releases it.
            val mp = MediaPlayer().also { player = it }
            mp.setDataSource(context, Uri.fromFile(file))
            // On completion the whole state resets, so position returns to 0 and playingKey
            // becomes null.
            mp.setOnCompletionListener { stop() }
            mp.setOnPreparedListener {
                it.start()
                currentKey = key
                // Replaces the whole state, so positionMs starts at 0 for the new file.
                _state.value = State(playingKey = key, isPlaying = true, durationMs = it.duration)
                handler.post(ticker)
            }
            // Returns at once. Playback and the state update happen later in the prepared
            // listener.
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    /** Перемотать к [fraction] (0..1) для текущего играющего ключа. */
    fun seekTo(key: String, fraction: Float) {
        val p = player ?: return
        // Seeks aimed at a key other than the current one are ignored.
        if (currentKey != key) return
        try {
            val total = p.duration
            // A non-positive duration means the length is unknown, so the seek is skipped.
            if (total <= 0) return
            // With total 200000 ms, a fraction of 0.25 gives 50000. A fraction of 1.5 is clamped
            // to 1 and gives 200000.
            val target = (total * fraction.coerceIn(0f, 1f)).toInt()
            p.seekTo(target)
            // Updated immediately because the ticker does not run while paused, so a paused seek
            // would otherwise not show.
            _state.value = _state.value.copy(positionMs = target, durationMs = total)
        } catch (_: Exception) { /* not yet prepared */ }
    }

    fun stop() {
        // Removes pending ticks first, so none fire against the player being released.
        handler.removeCallbacks(ticker)
        player?.let {
            // Each call has its own try, so release still runs even if stop throws in the player's
            // current state.
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        player = null
        currentKey = null
        _state.value = State()
    }
}
