package com.zenvifen.vpn.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** SRP: тактика. Сборщик времени старта соединения.
 *  epochMs>0 — запоминает время старта, переводит VpnState в Connected
 *  и завершает connect через model.finishConnect("ok").
 *  Иначе, если состояние ещё Connected, — вызывает model.disconnect(). */
internal class ConnectStartCollector(private val model: MainViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero or negative means no start time; only a Connected state is then torn down, and
        // other states are left as they are.
        if (value > 0L) {
            model._connectStartTime = value
            model._vpnState.value = VpnState.Connected(value)
            model.finishConnect("ok")
        } else if (model._vpnState.value is VpnState.Connected) {
            model.disconnect()
        }
    }
}
