/*
 * Function object that hands each tapped message to the fragment's openAttachment.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.support.UiMessage

/** Открыть вложение. */
private class AttachmentOpener(
    private val receiver: SupportFragment,
) : (UiMessage) -> Unit {
    override fun invoke(p1: UiMessage) = receiver.openAttachment(p1)
}
