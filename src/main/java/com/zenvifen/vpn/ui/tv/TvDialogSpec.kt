package com.zenvifen.vpn.ui.tv

/**
 * Spec for the overlay modals ([TvDialog]): an icon tile, a title, a body
 * text and a row of buttons. Optional parts: [bullets], a [progress] bar and
 * a [qr] code.
 */
class TvDialogSpec(
    val icon: Int,
    val title: CharSequence,
    val body: CharSequence,
    val buttons: List<TvDialogButton>,
    /** 0-based index of the button that takes initial focus. */
    val focus: Int = 0,
    val iconBg: Int = Tv.SURFACE_LIGHT,
    val iconFg: Int = Tv.TEXT_2,
    /** Optional lines shown between text and buttons. */
    val bullets: List<String> = emptyList(),
    /** When set, the modal shows a QR code for this text. */
    val qr: String? = null,
    /** Show the progress bar. */
    val progress: Boolean = false,
    /** Back dismisses the modal. */
    val cancelable: Boolean = true,
    val onDismiss: (() -> Unit)? = null
)
