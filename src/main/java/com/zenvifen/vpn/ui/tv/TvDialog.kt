/*
 * Builds the whole overlay once, in init, from a TvDialogSpec: a scrim frame holding a fixed-width
 * card that stacks a header, the body text and then, only when the spec asks, bullets, a QR plate,
 * a progress track and a button row. Clicks on the buttons go to host.onDialogButton with this
 * dialog and the TvDialogButton, so the host decides what each button does. The title, body,
 * progress fill and label views are kept in fields so setText and setProgress can change them
 * after construction. setProgress returns at once when spec.progress was false. The TvModal
 * overrides take the initial focus, the key hints, the Back answer and the dismiss callback from
 * the spec.
 */
package com.zenvifen.vpn.ui.tv

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvifen.vpn.R

/**
 * Modal overlay rendered inside [TvActivity]: a dim scrim with a centered card
 * holding an icon tile, title, body text, optional bullet rows, QR plate and
 * progress bar, and a row of buttons. Initial focus goes to the button
 * selected by [TvDialogSpec.focus].
 */
class TvDialog(
    private val host: TvActivity,
    val spec: TvDialogSpec
) : TvModal {

    override val view: View
    private val buttons = mutableListOf<View>()
    private var titleView: TextView? = null
    private var textView: TextView? = null
    private var progressFill: View? = null
    private var progressLabel: TextView? = null

    init {
        view = FrameLayout(host).apply {
            setBackgroundColor(Tv.SCRIM)
            // A clickable scrim takes taps that land outside the card, so they do not reach the
            // views underneath.
            isClickable = true
            // Children drawn past their bounds, such as scaled-up content, are not clipped by the
            // scrim.
            clipChildren = false

            val card = host.vbox()
            card.background = roundRect(Tv.SURFACE, uf(card, 36))
            card.setPadding(card.u(56), card.u(56), card.u(56), card.u(56))

            // Header: icon tile + title
            val head = host.hbox(gap = 26)
            head.addView(
                host.iconTile(88, 88, 24, spec.iconBg, spec.icon, 46, spec.iconFg)
            )
            titleView = host.tvText(
                spec.title, 44, Tv.Font.SORA_600, Tv.TEXT,
                letterSpacing = -0.02f, lineHeight = 1.1f, singleLine = false
            )
            // Zero width with weight 1 gives the title all the width left after the 88-unit tile
            // and the 26-unit gap, so long titles wrap instead of pushing the tile aside.
            head.addView(titleView, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(head, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Body text
            textView = host.tvText(
                spec.body, 28, Tv.Font.INST_400, Tv.TEXT_2,
                lineHeight = 1.45f, singleLine = false
            )
            card.addView(
                textView,
                lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = u(28) }
            )

            // Bullet rows: dot + text
            if (spec.bullets.isNotEmpty()) {
                val list = host.vbox(gap = 14)
                spec.bullets.forEach { list.addView(bullet(it, dotDp = 9, sizeSp = 26, color = Tv.TEXT_3)) }
                card.addView(
                    list,
                    lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = u(22) }
                )
            }

            // QR plate, centered
            spec.qr?.let { url ->
                val plate = TvQrPlate(host, TvQr.DIALOG)
                plate.setText(url)
                card.addView(plate, lp().apply {
                    topMargin = u(32)
                    gravity = Gravity.CENTER_HORIZONTAL
                })
            }

            // Progress bar + label line
            if (spec.progress) {
                val track = FrameLayout(host)
                track.background = roundRect(Tv.SURFACE_LIGHT, uf(track, 7))
                val fill = View(host)
                fill.background = roundRect(Tv.TEXT, uf(fill, 7))
                progressFill = fill
                // The fill starts at zero width, and only setProgress widens it.
                track.addView(fill, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
                card.addView(
                    track,
                    lp(ViewGroup.LayoutParams.MATCH_PARENT, u(14)).apply { topMargin = u(36) }
                )
                progressLabel = host.tvText("", 24, Tv.Font.INST_400, Tv.TEXT_4).apply { gravity = Gravity.CENTER }
                card.addView(progressLabel, lp().apply { topMargin = u(16) })
            }

            // Button row, 20 px gap, focusable
            if (spec.buttons.isNotEmpty()) {
                val row = host.hbox(gap = 20)
                spec.buttons.forEach { b ->
                    val button = host.tvButton(b.label, b.kind, 96, 26, 30)
                    button.setOnClickListener { host.onDialogButton(this@TvDialog, b) }
                    buttons.add(button)
                    // Zero width with b.flex as weight splits the row by flex after the gaps. For
                    // example, flex values 2 and 1 give the first button two thirds of the free
                    // width.
                    row.addView(button, lp(0, host.u(96), b.flex))
                }
                card.addView(
                    row,
                    lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = u(44) }
                )
            }

            addView(
                card,
                FrameLayout.LayoutParams(u(840), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            )
            // Entrance: the card scales in while the scrim fades in.
            card.alpha = 0f
            card.scaleX = 0.96f
            card.scaleY = 0.96f
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(Tv.OUT_EASE).start()
            alpha = 0f
            animate().alpha(1f).setDuration(220).start()
        }
    }

    private fun bullet(text: String, dotDp: Int, sizeSp: Int, color: Int): LinearLayout {
        val row = host.hbox(gap = 16, gravity = Gravity.TOP)
        val dot = host.dot(dotDp, Tv.TEXT_4)
        (dot.layoutParams as LinearLayout.LayoutParams).topMargin = dot.u(14)
        row.addView(dot)
        row.addView(
            host.tvText(text, sizeSp, Tv.Font.INST_400, color, lineHeight = 1.4f, singleLine = false),
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        return row
    }

    /**
     * Updates the progress bar: [fraction] in `0f..1f` fills the bar (null
     * counts as 0), [label] replaces the line below it.
     */
    fun setProgress(fraction: Float?, label: CharSequence) {
        val fill = progressFill ?: return
        val track = fill.parent as View
        // Posting waits until the track has been laid out, so track.width is its measured size and
        // not zero. A dialog that has just been built would otherwise get an empty bar.
        track.post {
            val f = (fraction ?: 0f).coerceIn(0f, 1f)
            // The new width is a share of the track width. With a 700 px track, fraction 0.5 gives
            // 350 px, and 1.4 is clamped to give 700 px. Setting layoutParams again asks for a new
            // layout.
            fill.layoutParams = fill.layoutParams.apply { width = (track.width * f).toInt() }
        }
        progressLabel?.text = label
    }

    /** Replaces the title and body text. */
    fun setText(title: CharSequence, text: CharSequence) {
        titleView?.text = title
        textView?.text = text
    }

    override fun requestInitialFocus() {
        // getOrNull covers a focus index out of range or an empty button list. In either case the
        // request goes to the overlay view instead.
        buttons.getOrNull(spec.focus)?.requestFocus() ?: view.requestFocus()
    }

    override fun hints(): List<TvHint> {
        if (buttons.isEmpty()) return emptyList() // no buttons: nothing to navigate
        return listOf(
            TvHint("OK", host.getString(R.string.tv_hint_select)),
            TvHint("← →", host.getString(R.string.tv_hint_buttons)),
            TvHint(host.getString(R.string.tv_key_back), host.getString(R.string.tv_hint_close))
        )
    }

    /**
     * The Back answer comes only from spec.cancelable and does not depend on the buttons.
     */
    override fun onBack(): Boolean = spec.cancelable
    override fun onClosed() {
        // Runs spec.onDismiss, if one is set, each time the host calls onClosed.
        spec.onDismiss?.invoke()
    }
}
