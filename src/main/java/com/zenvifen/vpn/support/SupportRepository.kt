package com.zenvifen.vpn.support

import android.content.Context
import android.util.Log
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.SupportMessageDto
import com.zenvifen.vpn.api.SupportMessagesResponse
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Chat source-of-truth singleton:
 *
 * - `messages`  — full in-memory list (persisted confirmed history + pending/failed),
 *                 rebuilt from a single id-keyed map so optimistic→server replacement
 *                 never shows doubles.
 * - `unread`    — count of incoming operator messages not yet read.
 *
 * History renders from cached Room rows. While polling, each real (server-id)
 * message is persisted to Room. Negative-id optimistic messages are memory-only.
 *
 * Outgoing sends use negative client-generated temp ids so they can never collide
 * with server ids (>0) when persisted. Failures keep a retry closure against the
 * temp id; a successful send maps temp→server id.
 */
class SupportRepository private constructor(context: Context) {

    private val appContext = context.applicationContext
    internal val api = ApiService(appContext)
    private val dao: SupportDao = SupportDatabase.get(appContext).supportDao()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /** Single source of truth, keyed by message id (temp or server). */
    private val byId = LinkedHashMap<Long, UiMessage>()
    private val tempIds = AtomicLong(-1L)
    private val retryActions = HashMap<Long, suspend () -> Unit>()

    @Volatile private var loadedCache = false
    private var pollJob: Job? = null

    private val _messages = MutableStateFlow<List<UiMessage>>(emptyList())
    val messages: StateFlow<List<UiMessage>> = _messages.asStateFlow()

    private val _unread = MutableStateFlow(0)
    /** Count of unread operator messages. */
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /** Holds the last poll error message while polling is failing;
     *  cleared on the next successful poll. */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    val apiService: ApiService get() = api

    /** Loads cached history into state once. New messages come from polling. */
    fun ensureLoaded() {
        if (loadedCache) return
        loadedCache = true
        scope.launch {
            val cached = dao.getAll()
            mutex.withLock {
                cached.forEach { byId[it.id] = it.toUi() }
                rebuildLocked()
            }
        }
    }

    /** Start the long-poll loop unless it is already running. */
    fun startPolling() {
        // Calling this while the loop is running does nothing, so only one poll loop exists.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                try {
                    pollOnce()
                    _loadError.value = null   // success clears the error
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that stopPolling really ends the loop. Without
                    // this, the Exception branch would catch it, record it as a poll error and
                    // keep polling.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "poll failed: ${e.message}")
                    _loadError.value = e.message
                    // The pause happens only after a failure. A successful long-poll loops
                    // straight back, because the request itself waits on the server.
                    delay(3_000) // backoff before retrying
                }
            }
        }
    }

    /** Stop polling. Cached history stays shown. */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollOnce() {
        val lastId = mutex.withLock { currentMaxServerId() }
        // Long-poll for messages newer than the newest known server id.
        val resp = api.getSupportMessages(after = lastId, wait = true)

        if (resp.messages.isNotEmpty()) {
            dao.upsertAll(resp.messages.map { UiMessage.fromDto(it).toEntity() })
        }

        // Delivery ticks: operator read our outgoing ids ≤ watermark — mark
        // them read and persist.
        val becameRead = mutableListOf<UiMessage>()
        // The Uri from the existing entry is passed on, so an optimistic attachment that already
        // got its server id keeps pointing at the local file.
        mutex.withLock {
            // Merge server ids; keep any local Uri the existing message had.
            resp.messages.forEach { dto ->
                val existing = byId[dto.id]
                byId[dto.id] = UiMessage.fromDto(dto, existing?.localUri)
            }
            // A watermark of 0 or less means there is nothing to mark, so outgoing messages keep
            // their read state.
            if (resp.operatorReadUpToId > 0) {
                // Replacing the value of a key that is already present is not a structural change,
                // so writing into byId inside this forEach does not disturb the iteration.
                byId.forEach { (id, m) ->
                    if (m.isOutgoing && m.hasServerId && !m.read &&
                        m.id <= resp.operatorReadUpToId
                    ) {
                        val updated = m.copy(read = true)
                        byId[id] = updated
                        becameRead += updated
                    }
                }
            }
            rebuildLocked()
            recomputeUnreadLocked()
        }
        if (becameRead.isNotEmpty()) {
            dao.upsertAll(becameRead.map { it.toEntity() })
        }
    }

    fun sendText(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        scope.launch {
            // Temp ids run -1, -2, -3, … and never reach zero, so they cannot collide with server
            // ids (>0). currentMaxServerId also skips them.
            val tempId = tempIds.getAndDecrement()
            putAndRebuild(baseOutgoing(tempId = tempId, type = "text", text = clean))
            // The key is created once and captured in the closure, so a later retry sends the same
            // key as the first attempt.
            val key = UUID.randomUUID().toString()
            runSend(tempId) { replaceTempWithServer(tempId, api.sendSupportMessage(clean, key), null) }
        }
    }

    /**
     * @param localUri local Uri of the attachment, kept on the optimistic and
     *                 the confirmed message.
     */
    fun sendFile(
        file: File,
        type: String,
        caption: String?,
        durationMs: Int,
        mimeType: String,
        displayName: String,
        localUri: String?,
    ) {
        scope.launch {
            val tempId = tempIds.getAndDecrement()
            putAndRebuild(
                baseOutgoing(
                    tempId = tempId, type = type,
                    text = caption?.takeIf { it.isNotBlank() },
                    fileName = displayName, mimeType = mimeType, fileSize = file.length(),
                    voiceDurationMs = durationMs, hasFile = true, localUri = localUri,
                ),
            )
            val key = UUID.randomUUID().toString()
            runSend(tempId) {
                replaceTempWithServer(
                    tempId,
                    api.uploadSupportFile(file, type, caption, durationMs, mimeType, key),
                    localUri,
                )
            }
        }
    }

    /** Retry a failed text/file send via the stored closure. */
    fun retry(messageId: Long) {
        scope.launch {
            val action = mutex.withLock { retryActions[messageId] } ?: return@launch
            mutex.withLock {
                // The status goes back to SENDING before the closure runs again. A new failure
                // sets it to FAILED.
                byId[messageId]?.let { byId[messageId] = it.copy(status = UiMessage.Status.SENDING) }
                rebuildLocked()
            }
            try {
                action()
                mutex.withLock { retryActions.remove(messageId) }
            } catch (e: Exception) {
                markFailed(messageId)
            }
        }
    }

    private suspend fun runSend(tempId: Long, action: suspend () -> Unit) {
        // The closure is stored before the first attempt, so a failure leaves it in place for
        // retry().
        mutex.withLock { retryActions[tempId] = action }
        try {
            action()
            // It is removed only after success. A failed attempt keeps the message retryable under
            // its temp id.
            mutex.withLock { retryActions.remove(tempId) }
        } catch (e: Exception) {
            Log.w(TAG, "send failed: ${e.message}")
            markFailed(tempId)
        }
    }

    /** Replace the optimistic temp message with the server's saved one — swap in
     *  place under one lock so there's no intermediate (doubled) state. */
    internal suspend fun replaceTempWithServer(
        tempId: Long,
        dto: SupportMessageDto,
        localUri: String?,
    ) {
        // The server copy is written to Room before it replaces the temp entry in memory.
        dao.upsertAll(listOf(UiMessage.fromDto(dto).toEntity()))
        mutex.withLock {
            // Remove and insert happen under one lock, so observers never see both the temp and
            // the server copy.
            byId.remove(tempId)
            byId[dto.id] = UiMessage.fromDto(dto, localUri)
            rebuildLocked()
        }
    }

    private suspend fun markFailed(id: Long) {
        mutex.withLock {
            byId[id]?.let { byId[id] = it.copy(status = UiMessage.Status.FAILED) }
            rebuildLocked()
        }
    }

    private suspend fun putAndRebuild(msg: UiMessage) {
        mutex.withLock { byId[msg.id] = msg; rebuildLocked() }
    }

    /** Mark every loaded operator message read, persist it, and tell the server. */
    fun markAllRead() {
        scope.launch {
            // Capture our own max id before touching anything.
            val maxId = mutex.withLock { currentMaxServerId() }
            val changed = mutableListOf<UiMessage>()
            mutex.withLock {
                byId.forEach { (id, m) ->
                    if (m.sender == "operator" && !m.read) {
                        val updated = m.copy(read = true)
                        byId[id] = updated
                        // Only server-id messages are persisted. Temp-id messages are marked read
                        // in memory only.
                        if (updated.hasServerId) changed += updated
                    }
                }
                rebuildLocked()
                recomputeUnreadLocked()
            }
            if (changed.isNotEmpty()) dao.upsertAll(changed.map { it.toEntity() })
            // The server is told the watermark even when no local message changed.
            api.markSupportRead(maxId)
        }
    }

    /** Reflect Room's unread count. */
    fun refreshUnreadFromCache() {
        scope.launch { _unread.value = dao.unreadOperatorCount() }
    }

    private fun baseOutgoing(
        tempId: Long,
        type: String,
        text: String? = null,
        fileName: String? = null,
        mimeType: String? = null,
        fileSize: Long = 0L,
        voiceDurationMs: Int = 0,
        hasFile: Boolean = false,
        localUri: String? = null,
    ) = UiMessage(
        id = tempId,
        sender = "user",
        type = type,
        text = text,
        fileName = fileName,
        mimeType = mimeType,
        fileSize = fileSize,
        durationMs = voiceDurationMs,
        operatorName = null,
        hasFile = hasFile,
        createdAt = System.currentTimeMillis(),
        read = false,
        delivered = false,
        status = UiMessage.Status.SENDING,
        localUri = localUri,
    )

    /** Wipe local chat history and stop polling. */
    suspend fun wipe() {
        val job = pollJob
        stopPolling()
        job?.join()
        mutex.withLock {
            byId.clear()
            retryActions.clear()
            rebuildLocked()
            _unread.value = 0
            _loadError.value = null
        }
        // Resetting the flag lets the next ensureLoaded() read Room again.
        loadedCache = false
        // Failures while clearing Room or deleting the cache dirs are ignored, and the wipe goes
        // on.
        runCatching { dao.clear() }
        // Also delete the cached attachment dirs.
        listOf("support_files", "support_outgoing").forEach { runCatching { File(appContext.cacheDir, it).deleteRecursively() } }
    }

    // region internal

    private fun currentMaxServerId() = byId.values.filter { it.id > 0 }.maxOfOrNull { it.id } ?: 0L

    private fun rebuildLocked() {
        // Order is createdAt, then id. For equal times, a temp id such as -2 sorts before server
        // id 7.
        _messages.value = byId.values.sortedWith(compareBy({ it.createdAt }, { it.id }))
    }

    private fun recomputeUnreadLocked() {
        _unread.value = byId.values.count {
            // Only SENT operator messages count, so entries in SENDING or FAILED never raise the
            // badge.
            it.sender == "operator" && !it.read && it.status == UiMessage.Status.SENT
        }
    }

    // endregion

    companion object {
        private const val TAG = "SupportRepository"

        @Volatile
        private var instance: SupportRepository? = null

        /**
         * Double-checked locking on the volatile field yields one instance per process. The
         * constructor keeps only the application context.
         */
        fun get(context: Context): SupportRepository = instance ?: synchronized(this) {
            instance ?: SupportRepository(context).also { instance = it }
        }
    }
}
