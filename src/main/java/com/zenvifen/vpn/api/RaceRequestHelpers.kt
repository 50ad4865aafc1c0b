package com.zenvifen.vpn.api

import java.util.concurrent.atomic.AtomicReference

/** The error a race ends with once every attempt has failed. */
internal object RaceRequestHelpers {
	fun allFailed(
		throttled: AtomicReference<ApiException?>,
		service: ApiService,
		failures: MutableList<String>,
		lastError: AtomicReference<Throwable?>,
	): Throwable = throttled.get() ?: service.allPathsFailed(synchronized(failures) { failures.toList() }, lastError.get())
}
