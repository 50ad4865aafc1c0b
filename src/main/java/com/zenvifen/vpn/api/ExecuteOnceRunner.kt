/*
 * Wraps ApiService.executeOnce as the executor function that raceRequest passes to each
 * RaceAttempt.
 */
package com.zenvifen.vpn.api

import okhttp3.Request

internal class ExecuteOnceRunner(private val service: ApiService) {

	suspend operator fun invoke(client: okhttp3.OkHttpClient, request: Request): String =
		service.executeOnce(client, request)
}
