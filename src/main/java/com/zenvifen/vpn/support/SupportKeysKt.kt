/*
 * Builds the audio key from the message id, for example id 42 gives "srv:42" and id -3 gives
 * "tmp:-3".
 */
@file:JvmName("SupportKeysKt")

package com.zenvifen.vpn.support

fun audioKey(msg: UiMessage): String = if (msg.id > 0) "srv:${msg.id}" else "tmp:${msg.id}"
