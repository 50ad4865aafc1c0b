package com.zenvifen.vpn.ui

import android.view.View
import com.zenvifen.vpn.databinding.FragmentSupportBinding
import kotlinx.coroutines.flow.FlowCollector

/** Бейдж непрочитанных на «вниз», либо автопрочтение. */
internal class UnreadBadgeCollector(
    private val fragment: SupportFragment,
    private val binding: FragmentSupportBinding,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        fragment.updateScrollFab(binding)
        // Экран активен и хвост списка виден: сразу отмечаем прочитанным,
        // бейдж не трогаем.
        if (value > 0 && fragment.autoScroll && fragment.isResumed) {
            fragment.vm.markRead()
            return
        }
        val badge = binding.scrollDownBadge
        if (value > 0) {
            badge.text = if (value > 99) "99+" else value.toString()
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }
}
