package com.zenvifen.vpn.api

/** List of servers. */
data class ServersResponse(val servers: List<ServerDto>)
