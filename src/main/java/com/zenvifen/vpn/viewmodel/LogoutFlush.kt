/*
 * Suspending helper that hands the pending-logout flush to the model's apiService.
 */
package com.zenvifen.vpn.viewmodel

internal suspend fun flushLogout(model: MainViewModel) = model.apiService.flushPendingLogout()
