package com.zenvifen.vpn.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.databinding.FragmentSupportBinding

/** Отслеживаем, пролистал ли пользователь вверх: тогда не гоним его вниз. */
internal class ScrollTracker(
    private val lm: LinearLayoutManager,
    private val fragment: SupportFragment,
    private val binding: FragmentSupportBinding,
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lastVisible = lm.findLastVisibleItemPosition()
        // "У дна" = видим один из двух последних.
        if (lastVisible >= fragment.adapter.itemCount - 2) {
            fragment.autoScroll = true
            // Доскроллили до низа: сбрасываем непрочитанное.
            if (fragment.vm.unread.value > 0) fragment.vm.markRead()
        } else if (dy < 0) {
            // Only an upward scroll clears autoScroll; a downward scroll that stops short of the
            // end leaves it unchanged.
            fragment.autoScroll = false
        }
        fragment.updateScrollFab(binding)
    }
}
