package com.zenvifen.vpn.ui.tv

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.ceil

/**
 * Encode un texte en code QR (`ARGB_8888`, fond transparent), agrandi sans filtrage
 * à un multiple entier de la taille d'un module, au moins égal à la taille visée.
 */
object TvQr {

    class Spec(
        val padding: Int,
        val radius: Int,
        val size: Int,
        val tile: Int,
        val tileRadius: Int,
        val inner: Int,
        val innerRadius: Int,
        val logo: Int,
    )

    val LOGIN = Spec(22, 28, 320, 84, 24, 68, 20, 48)
    val FULL = Spec(36, 44, 740, 180, 48, 150, 40, 104)
    val DIALOG = Spec(20, 26, 280, 74, 22, 60, 18, 42)

    /**
     * Any encoder exception, such as text too long for a QR code, yields null instead of throwing.
     */
    fun encode(text: String, targetPx: Int): Bitmap? = runCatching {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 0,
        )
        /**
         * Width and height 0 make the writer return one matrix cell per module. Margin 0 drops the
         * quiet zone, and level H keeps the most redundancy.
         */
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val dim = matrix.width
        val pixels = IntArray(dim * dim) { i ->
            if (matrix.get(i % dim, i / dim)) Tv.BG else 0
        }
        val module = Bitmap.createBitmap(pixels, dim, dim, Bitmap.Config.ARGB_8888)
        /**
         * For example, a 33-module code with a 320 px target gives ceil(9.7) = 10, so 330 px. The
         * floor of 1 covers a zero or negative target.
         */
        val factor = maxOf(1, ceil(targetPx / dim.toDouble()).toInt())
        /**
         * No filtering keeps module edges hard instead of blurred.
         */
        Bitmap.createScaledBitmap(module, dim * factor, dim * factor, false)
    }.getOrNull()
}
