package com.zenvifen.vpn.ui.tv

/** Button visual style. */
enum class TvButtonKind { LIGHT, SECONDARY, DANGER }
