package com.zenvifen.vpn.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** SRP: тактика. На каждое событие отменяет текущий recovery-job, если он есть. */
internal class RecoveryCancelCollector(private val model: MainViewModel) : FlowCollector<Long> {
    /**
     * The emitted value is ignored; every event cancels recovery and none starts one.
     */
    override suspend fun emit(value: Long) {
        model.recoveryJob?.cancel()
    }
}
