package com.zenvifen.vpn.ui

import android.view.View
import com.zenvifen.vpn.databinding.FragmentSupportBinding
import com.zenvifen.vpn.support.UiMessage
import kotlinx.coroutines.flow.FlowCollector

/** Пересылка новых сообщений в адаптер. */
private class MessagesCollector(
    private val binding: FragmentSupportBinding,
    private val fragment: SupportFragment,
) : FlowCollector<List<UiMessage>> {
    override suspend fun emit(value: List<UiMessage>) {
        binding.emptyState.visibility = if (value.isEmpty()) View.VISIBLE else View.GONE
        val decorated = fragment.decorate(value)
        fragment.adapter.submitList(decorated) {
            // Прокручиваем после того, как список обновился.
            if (fragment.autoScroll && decorated.isNotEmpty()) {
                binding.messagesList.scrollToPosition(decorated.size - 1)
            }
            // После первого обновления с небольшой задержкой включаем
            // анимацию появления.
            if (!fragment.enterAnimEnabled) {
                fragment.enterAnimEnabled = true
                binding.messagesList.postDelayed({ fragment.adapter.setAnimateEnter(true) }, 450)
            }
        }
    }
}
