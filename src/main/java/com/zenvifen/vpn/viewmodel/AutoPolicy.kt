package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.xray.NodeKind

/**
 * Политика авто-режима: антиджам-first при цензуре, стандарт — иначе.
 * Второй тип узла всегда остаётся в списке как запасной.
 */
object AutoPolicy {

    /** Желаемый порядок перебора с учётом чувствительности сети. */
    fun kinds(restricted: Boolean): List<NodeKind> =
        if (restricted) listOf(NodeKind.ANTIJAM, NodeKind.STANDARD)
        else listOf(NodeKind.STANDARD, NodeKind.ANTIJAM)

    /**
     * Нужно ли менять текущий узел.
     * Переключение только в сторону предпочтения: в запретном — со
     * standard на antijam; в свободном — с antijam обратно на standard.
     */
    fun shouldSwitch(current: NodeKind, restricted: Boolean): Boolean =
        if (restricted) current == NodeKind.STANDARD
        else current == NodeKind.ANTIJAM
}
