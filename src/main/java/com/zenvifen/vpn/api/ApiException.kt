package com.zenvifen.vpn.api

/**
 * A non-2xx answer: the HTTP [code], the server's error code [error] (also the message when sent,
 * which the billing screens read) and the Retry-After seconds.
 */
class ApiException(
	val code: Int,
	message: String,
	val retryAfterSec: Long? = null,
	val error: String? = null,
) : Exception(message) {
	val isThrottled: Boolean get() = code == 429
}
