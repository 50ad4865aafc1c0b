/*
 * Declaration order matters: Locations sorts each place's groups by this ordinal.
 */
package com.zenvifen.vpn.xray

enum class NodeKind { STANDARD, GAMING, ANTIJAM }
