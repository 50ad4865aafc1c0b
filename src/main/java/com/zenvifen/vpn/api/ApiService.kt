package com.zenvifen.vpn.api

import okhttp3.Response

/**
 * Only whole seconds parse; an HTTP-date value or a missing header gives null.
 */
fun Response.retryAfterSec(): Long? = header("Retry-After")
	?.trim()
	?.toLongOrNull()
