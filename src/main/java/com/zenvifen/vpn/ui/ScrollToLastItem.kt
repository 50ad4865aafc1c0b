/*
 * Posts a jump to the last row of the message list. An empty or missing adapter gives -1, so
 * nothing is posted.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.databinding.FragmentSupportBinding

/** Прокрутить к последнему элементу списка. */
private class ScrollToLastItem(
    private val binding: FragmentSupportBinding,
) : () -> Unit {
    override fun invoke() {
        val last = (binding.messagesList.adapter?.itemCount ?: 0) - 1
        if (last >= 0) binding.messagesList.post { binding.messagesList.scrollToPosition(last) }
    }
}
