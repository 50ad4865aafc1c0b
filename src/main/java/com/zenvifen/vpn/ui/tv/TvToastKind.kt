package com.zenvifen.vpn.ui.tv

/** Toast kind → icon + tone. */
enum class TvToastKind { OK, OFF, STAR, INFO }
