/*
 * Draws a rounded location plate that shows one of three things: a country flag bitmap cropped to
 * fill the view, a short text code, or a tinted vector glyph. setServer picks the mode, and
 * showFlag, showCode and showGlyph each clear the other two states. onDraw then tests bitmap, code
 * and glyph in that order and draws the first one set. The flag is painted through a BitmapShader
 * on imagePaint whose matrix depends on the view size, so updateShader runs both when a flag is
 * set and in onSizeChanged.
 */
package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.utils.ServerFormat

/**
 * Плашка локации: флаг страны (drawable), текст-код — для серверов без
 * изображения, либо векторный глиф.
 */
class FlagView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Corner radius in pixels, shared by the background plate and the flag so both clip to the
     * same shape.
     */
    var radius: Float = resources.getDimension(R.dimen.radius_flag)
        set(value) {
            field = value
            invalidate()
        }

    private var bitmap: Bitmap? = null
    private var code: String? = null
    private var glyph: Drawable? = null

    /** Размер векторного глифа — в dp. */
    var glyphSizeDp: Float = 22f
        set(value) {
            field = value
            invalidate()
        }

    private var glyphColor: Int? = null

    /**
     * The filter is only rebuilt when the value changes. It sits on imagePaint, so it desaturates
     * the flag bitmap only, not the code text or the glyph.
     */
    var grayscale: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                imagePaint.colorFilter = if (value) {
                    ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
                } else null
                invalidate()
            }
        }

    private val rect = RectF()
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_border_subtle)
    }
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_icon)
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
        typeface = ResourcesCompat.getFont(context, R.font.instrument_sans_semibold)
        letterSpacing = 0.06f
    }

    /**
     * The color is kept so that a glyph loaded later by showGlyph gets the same tint. A glyph
     * already shown is retinted at once.
     */
    fun setGlyphColor(color: Int) {
        glyphColor = color
        glyph?.let { DrawableCompat.setTint(it, color) }
        invalidate()
    }

    fun setPlateColor(color: Int) {
        bgPaint.color = color
        invalidate()
    }

    /**
     * A null server and the auto server both show the bolt glyph. A flag resource of 0 means no
     * flag was found, so the code is uppercased and cut to three characters; for example "usa2"
     * becomes "USA".
     */
    fun setServer(server: ServerDto?) {
        when {
            server == null -> showGlyph(R.drawable.ic_sym_bolt)
            ServerFormat.isAuto(server) -> showGlyph(R.drawable.ic_sym_bolt) // «Автоматически» — не страна
            else -> {
                val res = ServerFormat.flagRes(context, server.countryCode)
                if (res != 0) showFlag(res) else showCode(server.countryCode.uppercase().take(3))
            }
        }
    }

    private fun showFlag(resId: Int) {
        // Only a BitmapDrawable yields a bitmap. Any other drawable type gives null, which falls
        // back to an empty code and leaves just the plate.
        bitmap = (AppCompatResources.getDrawable(context, resId) as? BitmapDrawable)?.bitmap
        code = null
        glyph = null
        if (bitmap == null) showCode("")
        updateShader()
        invalidate()
    }

    private fun showCode(value: String) {
        bitmap = null
        glyph = null
        code = value
        imagePaint.shader = null
        invalidate()
    }

    private fun showGlyph(resId: Int) {
        bitmap = null
        code = null
        imagePaint.shader = null
        // mutate() keeps the tint from spreading to other drawables loaded from the same resource.
        // Without a color from setGlyphColor, the glyph uses color_icon.
        glyph = AppCompatResources.getDrawable(context, resId)?.mutate()?.also {
            DrawableCompat.setTint(it, glyphColor ?: ContextCompat.getColor(context, R.color.color_icon))
        }
        invalidate()
    }

    /**
     * The shader matrix depends on width and height, so it must be rebuilt here. Before layout,
     * updateShader returns early at size 0.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateShader()

    private fun updateShader() {
        val bmp = bitmap ?: return
        if (width == 0 || height == 0) return
        // This is a center-crop: the larger ratio makes the bitmap cover both dimensions, and the
        // overflow is split evenly. For example, a 60×40 bitmap in a 30×30 view gives scale
        // max(0.5, 0.75) = 0.75, so it is drawn at 45×30 with dx = -7.5 and dy = 0.
        val scale = maxOf(width / bmp.width.toFloat(), height / bmp.height.toFloat())
        val dx = (width - bmp.width * scale) / 2f
        val dy = (height - bmp.height * scale) / 2f
        imagePaint.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply {
                setScale(scale, scale)
                postTranslate(dx, dy)
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, bgPaint)
        when {
            // Filling the rounded rect with the shader clips the flag to the plate's corners.
            bitmap != null -> canvas.drawRoundRect(rect, radius, radius, imagePaint)
            code != null -> {
                // ascent is negative and descent positive, so subtracting their average from the
                // midline centers the text's height vertically.
                val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText(code!!, width / 2f, baseline, textPaint)
            }
            glyph != null -> {
                // Глиф ровно в контенте (без отступа), центрированный, размер в dp.
                val sizePx = (glyphSizeDp * resources.displayMetrics.density).toInt().coerceAtMost(height)
                val left = (width - sizePx) / 2
                val top = (height - sizePx) / 2
                glyph!!.setBounds(left, top, left + sizePx, top + sizePx)
                glyph!!.draw(canvas)
            }
        }
    }
}
