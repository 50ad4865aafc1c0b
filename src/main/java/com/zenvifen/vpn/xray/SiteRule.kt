package com.zenvifen.vpn.xray

/** Правило для сайта: [v] — запись как её ввели, [on] — включено ли правило. */
data class SiteRule(val v: String, val on: Boolean = true)
