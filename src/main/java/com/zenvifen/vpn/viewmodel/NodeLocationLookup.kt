/*
 * Maps a node id to its location id, or null when unmapped.
 */
package com.zenvifen.vpn.viewmodel

internal class NodeLocationLookup(private val nodeToLocation: Map<Int, Int>) : (Int) -> Int? {
    override fun invoke(nodeId: Int): Int? = nodeToLocation[nodeId]
}
