package com.zenvifen.vpn.ui

import android.view.View
import com.zenvifen.vpn.databinding.FragmentSupportBinding
import com.zenvifen.vpn.support.UiMessage
import kotlinx.coroutines.flow.FlowCollector

/** Пересылка новых сообщений в адаптер. */
internal class MessagesCollector(
    private val binding: FragmentSupportBinding,
    private val fragment: SupportFragment,
) : FlowCollector<List<UiMessage>> {
    override suspend fun emit(value: List<UiMessage>) {
        val decorated = fragment.decorate(value)
        // Read before submitList, so the first non-empty list can be told apart from later
        // updates.
        val hadItems = fragment.adapter.itemCount > 0
        fragment.adapter.submitList(decorated) {
            binding.emptyState.visibility = if (value.isEmpty()) View.VISIBLE else View.GONE
            // Прокручиваем после того, как список обновился.
            when {
                // The first load jumps without animation, so opening the chat does not scroll
                // through the whole history.
                !hadItems && decorated.isNotEmpty() -> binding.messagesList.scrollToPosition(decorated.size - 1)
                // Later updates scroll only while autoScroll is set, so a user reading history is
                // not pulled down.
                fragment.autoScroll && decorated.isNotEmpty() -> binding.messagesList.smoothScrollToPosition(decorated.size - 1)
            }
            // После первого обновления с небольшой задержкой включаем
            // анимацию появления.
            if (!fragment.enterAnimEnabled) {
                fragment.enterAnimEnabled = true
                binding.messagesList.postDelayed({ fragment.adapter.animateEnter = true }, 450)
            }
            fragment.updateScrollFab(binding)
        }
    }
}
