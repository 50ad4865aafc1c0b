/*
 * A function object with the completion-handler signature that cancels the call whatever the
 * cause.
 */
package com.zenvifen.vpn.api

import okhttp3.Call

/** Cancels [call] whenever invoked, ignoring any failure from the cancel itself. */
internal class CancelCallOnCompletion(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { call.cancel() }
    }
}
