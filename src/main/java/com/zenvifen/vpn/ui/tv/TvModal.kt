package com.zenvifen.vpn.ui.tv

import android.view.View

/** Overlay shown by [TvActivity] above the current screen: a dialog or the full-screen QR. */
interface TvModal {
    val view: View

    fun requestInitialFocus()

    fun hints(): List<TvHint>

    /** Back pressed while the modal is on top: true closes it, false keeps it open. */
    fun onBack(): Boolean = true

    /** Called once the modal has been removed. */
    fun onClosed()
}
