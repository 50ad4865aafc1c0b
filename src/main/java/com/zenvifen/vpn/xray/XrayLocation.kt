/*
 * Bundles profile nodes under one location id, kind and country code.
 */
package com.zenvifen.vpn.xray

data class XrayLocation(
    val id: Int,
    val kind: NodeKind,
    val countryCode: String,
    val fallbackName: String,
    val nodes: List<XrayProfile>
)
