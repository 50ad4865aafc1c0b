package com.zenvifen.vpn.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.databinding.FragmentSupportBinding

/** Отслеживаем, пролистал ли пользователь вверх: тогда не гоним его вниз. */
private class ScrollTracker(
    private val lm: LinearLayoutManager,
    private val fragment: SupportFragment,
    private val binding: FragmentSupportBinding,
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lastVisible = lm.findLastVisibleItemPosition()
        val wasAuto = fragment.autoScroll
        // "У дна" = видим один из двух последних.
        fragment.autoScroll = lastVisible >= fragment.adapter.itemCount - 2
        fragment.updateScrollFab(binding)
        // Доскроллили до низа: сбрасываем непрочитанное.
        if (!wasAuto && fragment.autoScroll && fragment.vm.unread.value > 0) {
            fragment.vm.markRead()
        }
    }
}
