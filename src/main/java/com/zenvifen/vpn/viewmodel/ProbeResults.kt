/*
 * Keeps per-node probe values together with the network and revision that produced them, and every
 * method locks the instance. begin issues a Ticket, stores its revision as the node's latest and
 * marks it pending. record stores a value only if the ticket's network is still the current one
 * and its revision is still the latest, then clears the pending mark. revoke and invalidate assign
 * a new revision, so older tickets can no longer record. get returns a value only for the current
 * network and within the age limit.
 */
package com.zenvifen.vpn.viewmodel

/** Потокобезопасное хранилище замеров с двухстадийным жизненным циклом. */
class ProbeResults(
    private val network: () -> String,
    private val now: () -> Long
) {
    data class Ticket(
        val node: Int,
        val network: String,
        val revision: Long,
        val priority: Boolean = false
    )

    private data class Entry(
        val ticket: Ticket,
        val value: Long,
        val at: Long
    )

    private val entries = mutableMapOf<Int, Entry>()
    private val revisions = mutableMapOf<Int, Long>()
    private val pending = mutableMapOf<Int, Ticket>()
    private var serial = 0L

    /**
     * Неприоритетный запрос не вытесняет ожидающую приоритетную пробу в той
     * же сети: он получает отрицательную ревизию, которую record не примет.
     */
    @Synchronized
    fun begin(
        node: Int,
        invalidate: Boolean = false,
        priority: Boolean = false
    ): Ticket {
        val current = network()
        if (!priority) {
            // For example, if a priority ticket with revision 5 is pending and serial is 7, a
            // plain request gets revision -8 while revisions[node] stays 5.
            pending[node]?.takeIf { it.priority && it.network == current }?.let {
                serial++
                return Ticket(node, current, -serial)
            }
        }
        if (invalidate) entries.remove(node)
        serial++
        val ticket = Ticket(node, current, serial, priority)
        revisions[node] = ticket.revision
        pending[node] = ticket
        return ticket
    }

    /** Сохраняет только актуальное завершение; не снимает чужое намерение. */
    @Synchronized
    fun record(ticket: Ticket, value: Long): Boolean {
        // A mismatch means begin, revoke or invalidate has run for this node since the ticket was
        // issued.
        if (ticket.network != network() || revisions[ticket.node] != ticket.revision) {
            return false
        }
        entries[ticket.node] = Entry(ticket, value, now())
        finish(ticket)
        return true
    }

    /** Всегда убирает только текущую инкарнацию задачи. */
    @Synchronized
    fun finish(ticket: Ticket) {
        // The revision check stops a stale ticket's finish from removing a newer pending ticket.
        if (pending[ticket.node]?.revision == ticket.revision) {
            pending.remove(ticket.node)
        }
    }

    /** Инвалидирует и разрешает повторную постановку тем же участникам. */
    @Synchronized
    fun revoke(ticket: Ticket) {
        if (revisions[ticket.node] != ticket.revision) return
        serial++
        revisions[ticket.node] = serial
        pending.remove(ticket.node)
    }

    @Synchronized
    operator fun get(node: Int, maxAgeMs: Long = 180_000L): Long? =
        entries[node]
            ?.takeIf {
                it.ticket.network == network() &&
                    now() - it.at in 0..maxAgeMs
            }
            ?.value

    @Synchronized
    fun clear() {
        entries.clear()
        revisions.clear()
        pending.clear()
        // serial is not reset, so later revisions never equal ones issued before the clear.
        serial++
    }

    @Synchronized
    fun retain(ids: Set<Int>) {
        entries.keys.retainAll(ids)
        revisions.keys.retainAll(ids)
        pending.keys.retainAll(ids)
    }

    @Synchronized
    fun invalidate(ids: Collection<Int>) {
        ids.forEach { node ->
            entries.remove(node)
            pending.remove(node)
            serial++
            revisions[node] = serial
        }
    }
}
