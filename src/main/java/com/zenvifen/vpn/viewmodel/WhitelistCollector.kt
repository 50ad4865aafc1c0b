package com.zenvifen.vpn.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** SRP: тактика. Сборщик флипов белого списка. Первый эмит — точка отсчёта,
 *  флипом считается только реальное изменение значения (оба значения не null);
 *  на флип вызывается model.onWhitelistChanged. Предыдущее значение хранится в общем ref. */
internal class WhitelistCollector(
    private val previous: Ref.ObjectRef<Boolean?>,
    private val model: MainViewModel
) : FlowCollector<Boolean?> {
    /**
     * The ref is updated before the check, so a null resets the baseline: true, null, false gives
     * no flip.
     */
    override suspend fun emit(value: Boolean?) {
        val prev = previous.element
        previous.element = value
        if (prev != null && value != null && prev != value) model.onWhitelistChanged(value)
    }
}
