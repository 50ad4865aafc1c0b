/*
 * Draws a padded, rounded plate around a square ImageView that holds the encoded QR bitmap. A
 * rounded tile sits over the centre of the code and holds a smaller square with the logo. Every
 * size comes from the Spec and passes through u or uf. setText re-encodes only when the text
 * changes.
 */
package com.zenvifen.vpn.ui.tv

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenvifen.vpn.R

/** Plaque QR : code QR sur fond clair, avec au centre une tuile claire,
 *  un carré sombre et le logo renard. */
class TvQrPlate(context: Context, private val spec: TvQr.Spec) : FrameLayout(context) {
    /**
     * TvQr.encode returns a whole multiple of the module count, so the bitmap can be larger than
     * the box. For example, 25 modules with a target of 320 gives a factor of 13, so 325 px, which
     * FIT_XY squeezes into 320.
     */
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * This starts as null, so a first setText(null) does nothing.
     */
    private var text: String? = null

    init {
        background = roundRect(-1185822, uf(spec.radius))
        setPadding(u(spec.padding), u(spec.padding), u(spec.padding), u(spec.padding))
        clipChildren = false

        addView(image, LayoutParams(u(spec.size), u(spec.size)))

        val tile = FrameLayout(context).apply {
            background = roundRect(-1185822, uf(spec.tileRadius))
        }
        val inner = FrameLayout(context).apply {
            background = roundRect(-15133163, uf(spec.innerRadius))
        }
        inner.addView(ImageView(context).apply {
            setImageResource(R.drawable.fox_logo)
        }, LayoutParams(inner.u(spec.logo), inner.u(spec.logo), Gravity.CENTER))
        tile.addView(inner, LayoutParams(tile.u(spec.inner), tile.u(spec.inner), Gravity.CENTER))
        addView(tile, LayoutParams(u(spec.tile), u(spec.tile), Gravity.CENTER))
    }

    fun setText(value: String?) {
        if (value == text) return
        text = value
        // A null value, or a failed encode, clears the image.
        image.setImageBitmap(value?.let { TvQr.encode(it, u(spec.size)) })
    }
}
