/*
 * Holds one node's config and flags, and derives its kind from those flags.
 */
package com.zenvifen.vpn.xray

data class XrayProfile(
    val id: Int,
    val name: String,
    val countryCode: String,
    val remarks: String,
    val config: String,
    val isWhitelist: Boolean,
    val isGaming: Boolean = false,
    val priority: Int = 0,
    val city: String? = null,
    val hostUuid: String? = null
) {
    val kind: NodeKind
        get() = when {
            // The whitelist check comes first, so a profile with both flags set is ANTIJAM, not
            // GAMING.
            isWhitelist -> NodeKind.ANTIJAM
            isGaming -> NodeKind.GAMING
            else -> NodeKind.STANDARD
        }
}
