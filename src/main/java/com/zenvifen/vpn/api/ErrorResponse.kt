/*
 * Pairs a required error string with an optional message, null by default.
 */
package com.zenvifen.vpn.api

data class ErrorResponse(val error: String, val message: String? = null)
