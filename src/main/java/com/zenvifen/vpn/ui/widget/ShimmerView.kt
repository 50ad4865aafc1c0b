/*
 * Draws a rounded rectangle filled with a horizontal gradient whose light band slides across the
 * view on a fixed cycle. onSizeChanged builds the gradient to match the current width, and onDraw
 * shifts it by a phase read from the uptime clock, then asks for another frame, so the band keeps
 * moving for as long as the view is drawn.
 */
package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvifen.vpn.R

/**
 * «Бегущий блик» загрузки: поверх подложки проезжает более светлая полоса.
 * Перерисовка гонится через `postInvalidateOnAnimation`.
 * Цвета — [R.color.color_surface_high]/[R.color.color_shimmer_highlight].
 */
class ShimmerView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private val base = ContextCompat.getColor(context, R.color.color_surface_high)
  private val shine = ContextCompat.getColor(context, R.color.color_shimmer_highlight)
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()
  private val matrix = Matrix()
  private var shader: LinearGradient? = null

  /** Радиус углов, по умолчанию 6 dp. */
  var cornerRadius: Float = 6f * resources.displayMetrics.density
    set(value) { field = value; invalidate() }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Градиент шириной 2.2 вью с переходом base→shine→base.
    val bandW = w * 2.2f
    // With w = 100 the band is 220 px wide and the brightest stop sits at 0.42 × 220 = 92.4 px
    // before shifting; CLAMP extends the base colour past both ends.
    shader = LinearGradient(
      0f, 0f, bandW, 0f,
      intArrayOf(base, base, shine, base, base),
      floatArrayOf(0f, 0.20f, 0.42f, 0.64f, 1f),
      Shader.TileMode.CLAMP
    ).also { paint.shader = it }
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val period = PERIOD_MS.toFloat()
    // Uptime modulo the period gives the position in the current pass, e.g. uptime 3500 gives 700,
    // so t = 0.5 and phase = 0, leaving the shine unshifted at 0.924 w.
    val t = (SystemClock.uptimeMillis() % PERIOD_MS) / period            // 0…1
    // Фаза идёт от 1.2 до -1.2, сдвигая градиент слева направо через всю вью.
    val phase = 1.2f - t * 2.4f
    // At t = 0 the shift is −1.44 w, putting the shine at −0.516 w (off the left edge); at t = 1
    // it is +1.44 w, putting it at 2.364 w (off the right edge).
    matrix.setTranslate(-1.2f * w * phase, 0f)
    shader?.setLocalMatrix(matrix)
    rect.set(0f, 0f, w, height.toFloat())
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    postInvalidateOnAnimation()
  }

  private companion object {
    private const val PERIOD_MS = 1400L   // один проход блика
  }
}
