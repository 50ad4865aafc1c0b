package com.zenvifen.vpn.api

import kotlin.collections.ArrayDeque

/** Holds recorded API failures. */
internal
object FailureLog {
    /**
     * One deque shared process-wide, since the object is a singleton.
     */
    val items = ArrayDeque<ApiService.Failure>()
}
