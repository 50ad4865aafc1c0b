/*
 * Function object that passes a tapped voice message to the fragment's toggleVoice.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.support.UiMessage

/** Переключить воспроизведение голосового. */
private class VoiceToggler(
    private val receiver: SupportFragment,
) : (UiMessage) -> Unit {
    override fun invoke(p1: UiMessage) = receiver.toggleVoice(p1)
}
