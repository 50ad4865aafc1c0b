package com.zenvifen.vpn.ui.tv

/** One button in a [TvDialogSpec] row. */
class TvDialogButton(
    val label: CharSequence,
    val kind: TvButtonKind,
    /** Layout weight in the button row. */
    val flex: Float = 1f,
    /** Keep the modal open after the action. */
    val keepOpen: Boolean = false,
    val action: (() -> Unit)? = null
)
