/*
 * Starts one coroutine per home-screen data source inside the given scope, each routing a stream
 * to its matching collector on the fragment. The coroutines run independently, and all of them
 * stop when the scope is cancelled.
 */
package com.zenvifen.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private fun HomeFragment.observeViewModelScope(scope: CoroutineScope) {
    scope.launch { vpnConfigRepository.configs.collect(collectVpnConfigs()) }
    scope.launch { vpnStateManager.status.collect(collectVpnStatus()) }
    scope.launch { repository.fconfigServers.collect(collectServerProfiles()) }
    // collectLatest cancels an unfinished handler when a newer sync state arrives, so only the
    // latest state is rendered.
    scope.launch { repository.syncState.collectLatest(collectSyncState()) }
    scope.launch { repository.activeSubtitle.collect(collectActiveSubtitle()) }
    scope.launch { repository.message.collect(collectMessageEvents()) }
    // Gets its own launch because this collection suspends until it is cancelled.
    scope.launch { collectTrafficStats() }
}
