package com.zenvifen.vpn.viewmodel

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Запускает набор независимых проб с общим сроком и обязательной финализацией
 * каждой записи. Возвращает true, если хотя бы одна проба дала положительный
 * результат; batch перестаёт ждать сразу после него. Без успеха (или по
 * таймауту) билеты отзываются, а оставшиеся пробы отменяются.
 */
internal suspend fun runProbeBatch(
    ids: List<Int>,
    scope: CoroutineScope,
    results: ProbeResults,
    timeoutMs: Long,
    reset: () -> Unit,
    measure: suspend (Int) -> Long,
    accepted: (Int, Long) -> Unit
): Boolean {
    if (ids.isEmpty()) return false
    // Drops cached values and bumps revisions, so tickets issued earlier for these ids can no
    // longer record.
    results.invalidate(ids)
    val tickets = ids.associateWith { results.begin(it, priority = true) }
    reset()
    val success = CompletableDeferred<Boolean>()
    val remaining = AtomicInteger(ids.size)
    val jobs = ids.map { id ->
        scope.launch {
            try {
                val rtt = measure(id)
                // A probe cancelled during measure must not record its result.
                ensureActive()
                if (results.record(tickets.getValue(id), rtt)) {
                    accepted(id, rtt)
                    // Non-positive times still reach accepted but do not count as success.
                    if (rtt > 0) success.complete(true)
                }
            } finally {
                results.finish(tickets.getValue(id))
                // The last probe to finish reports failure, so the wait ends before the timeout.
                // complete is ignored once success was already set.
                if (remaining.decrementAndGet() == 0) success.complete(false)
            }
        }
    }
    val completed = try {
        withTimeoutOrNull(timeoutMs) { success.await() }
    } catch (cancellation: CancellationException) {
        abandon(tickets, results, jobs)
        throw cancellation
    }
    // Null means timeout. On success the other probes keep running.
    if (completed != true) abandon(tickets, results, jobs)
    return completed == true
}

private fun abandon(
    tickets: Map<Int, ProbeResults.Ticket>,
    results: ProbeResults,
    jobs: List<Job>
) {
    // Revoking bumps revisions, so late results from these probes are rejected.
    tickets.values.forEach(results::revoke)
    jobs.forEach { it.cancel() }
}
