package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.vpn.LinkCheck
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.flow.FlowCollector

/** SRP: тактика. Сборщик событий результата линк-проверки.
 *  Исход OK/FAILED записывается через recordLinkCheck. FAILED, принятый сервисом
 *  (consumeLinkFailure), запускает onLinkCheckFailed. OK — сброс состояния цикла починки. */
internal class LinkCheckCollector(private val model: MainViewModel) : FlowCollector<LinkCheck> {
    override suspend fun emit(value: LinkCheck) {
        // Only OK and FAILED are recorded; any other LinkCheck value skips recording.
        if (value == LinkCheck.OK || value == LinkCheck.FAILED) {
            model.recordLinkCheck(value == LinkCheck.OK)
        }
        // Because && short-circuits, consumeLinkFailure is called only on FAILED.
        if (value == LinkCheck.FAILED && XrayVpnService.consumeLinkFailure()) {
            model.onLinkCheckFailed()
        }
        // Runs after recording and resets the repair cycle state.
        if (value == LinkCheck.OK) {
            model.recoveryJob?.cancel()
            model.autoFailovers = 0
            model.relinkedLocation = null
        }
    }
}
