/*
 * Function object that hands each tapped message to the fragment's openMediaViewer.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.support.UiMessage

/** Открыть медиа на весь экран. */
private class MediaViewerOpener(
    private val receiver: SupportFragment,
) : (UiMessage) -> Unit {
    override fun invoke(p1: UiMessage) = receiver.openMediaViewer(p1)
}
