/*
 * Holds a message list plus the latest and operator-read IDs, which default to empty and zero.
 */
package com.zenvifen.vpn.api

data class SupportMessagesResponse(
    val messages: List<SupportMessageDto> = emptyList(),
    val latestId: Long = 0,
    val operatorReadUpToId: Long = 0,
)
