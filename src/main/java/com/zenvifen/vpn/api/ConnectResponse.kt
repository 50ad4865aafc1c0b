/*
 * Holds a single config string, kept as one unparsed text value.
 */
package com.zenvifen.vpn.api

data class ConnectResponse(val config: String)
