/*
 * Function object that reads a node's ping result from the PingMonitor.
 */
package com.zenvifen.vpn.viewmodel

internal class PingResultLookup(private val monitor: PingMonitor) : (Int) -> Long? {
    override fun invoke(nodeId: Int): Long? = monitor.result(nodeId)
}
