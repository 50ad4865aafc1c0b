/*
 * Builds a full-screen modal that shows a FULL-sized QR plate beside a text column. The column
 * holds a title, an explanation, the optional code view and timer, the given status view and a
 * collapse button. The whole layout is built once in the view initializer, which also starts the
 * fade-in and the plate's entrance animation. The collapse button asks the host to close the
 * modal, and onClosed forwards to the closed callback.
 */
package com.zenvifen.vpn.ui.tv

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zenvifen.vpn.R

/** QR plein écran en modale : plaque TvQrPlate(FULL), textes, statut et bouton pour réduire. */
class TvQrFull(
    private val host: TvActivity,
    qrText: String,
    codeView: View?,
    timer: TextView?,
    status: View,
    private val closed: () -> Unit = {},
) : TvModal {

    // This is assigned by the view initializer during construction, and requestInitialFocus relies
    // on that.
    private lateinit var collapse: View

    override val view: View = run {
        val frame = FrameLayout(host).apply {
            setBackgroundColor(-15133163)
            isClickable = true
            clipChildren = false
        }
        val row = host.hbox(110, Gravity.CENTER)

        row.addView(TvQrPlate(host, TvQr.FULL).also {
            it.setText(qrText)
            // The plate starts at 94% scale and fully transparent, then grows to full size and
            // opacity over 320 ms.
            it.scaleX = 0.94f; it.scaleY = 0.94f; it.alpha = 0f
            it.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320)
                .setInterpolator(Tv.OUT_EASE).start()
        })

        val right = host.vbox()
        right.addView(host.tvText(host.getString(R.string.tv_qr_full_title), 60, Tv.Font.SORA_600, -1185822, -0.03f, 1.08f, singleLine = false), lp(-1, -2))
        right.addView(host.tvText(host.getString(R.string.tv_qr_full_text), 30, Tv.Font.INST_400, -3752522, lineHeight = 1.45f, singleLine = false),
            lp(-1, -2).apply { topMargin = frame.u(22) })
        // codeView and timer are skipped when null, but status is always added. Each view passed
        // in becomes a child here, so none may already have a parent.
        codeView?.let { right.addView(it, lp(-1, -2).apply { topMargin = frame.u(56) }) }
        timer?.let { right.addView(it, lp().apply { topMargin = frame.u(20) }) }
        right.addView(status, lp().apply { topMargin = frame.u(48) })
        collapse = host.tvButton(host.getString(R.string.tv_qr_full_collapse), TvButtonKind.SECONDARY, heightPx = 84,
            radiusPx = 22, textPx = 28, iconRes = R.drawable.ic_sym_close_fullscreen, iconPx = 32, paddingPx = 40
        ).apply { setOnClickListener { host.closeModal() } }
        right.addView(collapse, lp(-2, frame.u(84)).apply { topMargin = frame.u(48) })

        // The right column has a fixed width of 620 units and wraps its content height.
        row.addView(right, lp(frame.u(620), -2))
        frame.addView(row, FrameLayout.LayoutParams(-1, -1).apply {
            setMargins(frame.u(96), frame.u(54), frame.u(96), frame.u(134))
        })
        frame.alpha = 0f; frame.animate().alpha(1f).setDuration(250).start()
        frame
    }

    override fun requestInitialFocus() { collapse.requestFocus() }
    override fun onBack() = super.onBack()
    override fun onClosed() = closed()

    // Both the OK key and the back key are shown with the same collapse label.
    override fun hints(): List<TvHint> = listOf(
        TvHint("OK", host.getString(R.string.tv_hint_collapse)),
        TvHint(host.getString(R.string.tv_key_back), host.getString(R.string.tv_hint_collapse)),
    )
}
