/*
 * Backs the support chat screen. Messages, the unread count and load errors are read straight from
 * the shared SupportRepository, while recording state and one-shot error toasts are kept here. The
 * screen is expected to call onScreenResumed and onScreenPaused so that polling runs only while it
 * is visible. Attachments are copied to a cache file on the IO dispatcher before being sent. Voice
 * notes go from VoiceRecorder to repo.sendFile unless they are too short.
 */
package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zenvifen.vpn.R
import com.zenvifen.vpn.support.SupportRepository
import com.zenvifen.vpn.support.UiMessage
import com.zenvifen.vpn.utils.MediaStoreUtils
import com.zenvifen.vpn.utils.VoiceRecorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Экранная VM экрана поддержки. Переживает повороты, владеет записью голоса.
 * Состояние самого чата (сообщения, polling) живёт в синглтоне
 * [SupportRepository] — здесь только proxy-методы репо + локальные для записи
 * сообщения (start/stop/cancel recording, toast).
 */
class SupportViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = SupportRepository.get(application)
    private val recorder = VoiceRecorder(application)

    val messages: StateFlow<List<UiMessage>> = repo.messages
    val unread: StateFlow<Int> = repo.unread
    val loadError: StateFlow<String?> = repo.loadError

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    /** Одноразовое сообщение (ошибки отправки/записи). */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * On every resume, not only the first, loading is ensured before polling starts, and then all
     * messages are marked read.
     */
    fun onScreenResumed() {
        repo.ensureLoaded()
        repo.startPolling()
        repo.markAllRead()
    }

    fun onScreenPaused() {
        repo.stopPolling()
    }

    fun sendText(text: String) = repo.sendText(text)

    fun retry(messageId: Long) = repo.retry(messageId)

    fun markRead() = repo.markAllRead()

    fun consumeToast() {
        _toast.value = null
    }

    /**
     * Вложение из галереи/проводника. MediaStore uri → кэш-файл.
     * Без блокировки UI — всё в IO.
     */
    fun sendAttachment(uri: Uri, forcedType: String? = null) {
        // Runs on Dispatchers.IO. Any exception from the metadata query, the cache copy or the
        // send becomes a toast instead of propagating.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val app: Application = getApplication()
                val meta = MediaStoreUtils.queryMeta(app, uri)
                // forcedType wins over the MIME guess. For example, mime "audio/ogg" with no
                // forcedType gives "voice", and "text/plain" gives "file".
                val type = forcedType ?: typeFromMime(meta.mime)
                val file = MediaStoreUtils.copyToCache(app, uri, meta.name)
                // Duration is probed only for videos; every other type sends 0.
                val durationMs = if (type == "video") probeDuration(uri) else 0
                repo.sendFile(
                    file = file,
                    type = type,
                    caption = null,
                    durationMs = durationMs,
                    mimeType = meta.mime,
                    displayName = meta.name,
                    localUri = uri.toString(),
                )
            } catch (e: Exception) {
                // This overwrites any toast that has not yet been consumed.
                _toast.value = getApplication<Application>().getString(R.string.support_send_file_failed)
            }
        }
    }

    /** Начать запись голосового. */
    fun startRecording(): Boolean {
        // _recording mirrors whether start succeeded, so a failed start never leaves the UI in the
        // recording state.
        val ok = recorder.start()
        _recording.value = ok
        if (!ok) _toast.value = getApplication<Application>().getString(R.string.support_record_failed)
        return ok
    }

    /** Остановить запись и отправить (короткий файл отбрасываем). */
    fun stopRecordingAndSend() {
        val result = recorder.stop()
        _recording.value = false
        // A null result from stop returns here silently, with no send and no toast.
        val (file, durationMs) = result ?: return
        // Recordings under 600 ms, such as an accidental tap, are deleted and never sent.
        if (durationMs < 600) {
            file.delete()
            return
        }
        repo.sendFile(
            file = file,
            type = "voice",
            caption = null,
            durationMs = durationMs,
            mimeType = "audio/mp4",
            displayName = file.name,
            localUri = Uri.fromFile(file).toString(),
        )
    }

    /** Отменить запись без отправки. */
    fun cancelRecording() {
        // Also called from onCleared, so a recording does not outlive the ViewModel.
        recorder.cancel()
        _recording.value = false
    }

    /** Амплитуда для анимации кнопки записи. */
    fun recordAmplitude(): Float = recorder.amplitude

    override fun onCleared() {
        super.onCleared()
        recorder.cancel()
    }

    private fun typeFromMime(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "voice"
        else -> "file"
    }

    /**
     * Returns the duration in milliseconds from the media metadata. It gives 0 when the key is
     * missing, the value is not numeric, or any call throws, and the retriever is released in
     * every case.
     */
    private fun probeDuration(uri: Uri): Int {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(getApplication(), uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }
}
