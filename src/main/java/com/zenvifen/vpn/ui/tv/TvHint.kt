package com.zenvifen.vpn.ui.tv

/** One `[key] label` pair of the bottom hint bar, e.g. ("OK", "Select"). */
data class TvHint(val key: String, val label: String)
