package com.zenvifen.vpn.ui.tv

import com.zenvifen.vpn.api.RemoteConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The Telegram bot the TV screens point to: as a link for QR codes and as "@name" for text. */
object TvLinks {
    fun bot(): String = RemoteConfig.current.botUrl

    /** "https://t.me/example_bot" gives "@example_bot"; a link without a path gives the link itself. */
    fun botName(): String =
        bot().toHttpUrlOrNull()?.pathSegments?.firstOrNull { it.isNotEmpty() }?.let { "@$it" } ?: bot()
}
