package com.zenvifen.vpn.api

import kotlinx.coroutines.CompletableDeferred

/** Waits for the first probe to report success. */
suspend fun awaitWinner(winner: CompletableDeferred<String>): String = winner.await()
