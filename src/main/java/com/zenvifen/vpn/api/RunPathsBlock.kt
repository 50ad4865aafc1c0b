/*
 * Chooses how a built request is sent: raced across every path when parallel, otherwise one path
 * after another.
 */
package com.zenvifen.vpn.api

import okhttp3.Request

internal class RunPathsBlock(
	val parallel: Boolean,
	private val service: ApiService,
	private val request: Request,
) {

	suspend operator fun invoke(): String {
		return if (parallel) {
			service.raceRequest(request, ExecuteOnceRunner(service)::invoke)
		} else {
			service.executeRequestSequential(request)
		}
	}
}
