package com.zenvifen.vpn.ui

import androidx.fragment.app.Fragment

private class ViewModelFragmentProducer(
    val thisViewModels: Fragment,
) : () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
