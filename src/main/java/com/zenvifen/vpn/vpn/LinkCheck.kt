package com.zenvifen.vpn.vpn

/**
 * Verdict of the check that traffic really passes the tunnel.
 * NONE: no verdict (stopped, cancelled, or no usable network); CHECKING: a probe is pending.
 */
enum class LinkCheck { NONE, CHECKING, OK, FAILED }
