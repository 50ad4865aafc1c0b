/*
 * Renders live upload and download totals and uptime on the home screen from the view model's
 * stream.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.R

internal suspend fun HomeFragment.collectTrafficStats() {
    viewModel.trafficStats.collect { s ->
        if (_binding == null) return@collect
        val dl = DateUtils.formatBytes(s.downloadBytes)
        val ul = DateUtils.formatBytes(s.uploadBytes)
        binding.txtTraffic.text = getString(R.string.traffic_u_d_fmt, dl, ul, s.uptimeFormatted)
    }
}
