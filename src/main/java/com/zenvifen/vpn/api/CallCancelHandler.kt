package com.zenvifen.vpn.api

import okhttp3.Call

/** Cancels the HTTP call when the waiting coroutine is cancelled. */
fun cancelCallOnCancellation(call: Call): (Throwable) -> Unit =
    { runCatching { call.cancel() } }
