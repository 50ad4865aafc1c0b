/*
 * Draws three rounded bars of rising height, each filled with a colour blended between the off and
 * on tokens by its own fraction in lit. setLevel clamps the level, then either sets each fraction
 * at once or runs a per-bar animator, with later bars starting later. onDraw only reads these
 * fractions, and detaching cancels the animators and snaps the fractions to the stored level. The
 * companion maps a ping time to a level using thresholds from RemoteConfig.
 */
package com.zenvifen.vpn.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.RemoteConfig

/**
 * Индикатор качества связи: три столбца возрастающей высоты, зажигаются слева направо
 * с небольшим сдвигом по времени. Цвета — токены signal_bar_on/off.
 */
class SignalBarsView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private val density = resources.displayMetrics.density
  private val onColor = ContextCompat.getColor(context, R.color.signal_bar_on)
  private val offColor = ContextCompat.getColor(context, R.color.signal_bar_off)
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()

  /** Уровень 0..3 — сколько столбцов горит слева. */
  var level: Int = 0
    private set

  private val lit = FloatArray(BARS)
  private val animators = arrayOfNulls<ValueAnimator>(BARS)

  /**
   * @param animate true — зажигание с анимацией и сдвигом по столбцам; false — мгновенно.
   */
  fun setLevel(value: Int, animate: Boolean) {
    val target = value.coerceIn(0, BARS)
    if (target == level && !animate) { // тот же уровень: выставить состояние мгновенно
      for (i in 0 until BARS) lit[i] = if (i < target) 1f else 0f
      invalidate()
      return
    }
    level = target
    for (i in 0 until BARS) {
      animators[i]?.cancel()
      val to = if (i < target) 1f else 0f
      // A bar is set directly when animation is off, the view is detached or the bar already holds
      // its target; otherwise the animator starts from the bar's current fraction, so an
      // interrupted change continues from its midpoint.
      if (!animate || !isAttachedToWindow || lit[i] == to) {
        lit[i] = to
        continue
      }
      animators[i] = ValueAnimator.ofFloat(lit[i], to).apply {
        duration = 350L
        // Bars start at 0, 50 and 100 ms, and each runs for 350 ms, so lighting all three finishes
        // after 450 ms.
        startDelay = i * 50L
        addUpdateListener { lit[i] = it.animatedValue as Float; invalidate() }
        start()
      }
    }
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Width is 4 + 2 × (4 + 3) = 18 dp and height is the tallest bar, 14 dp, each plus padding; at
    // density 2 that is 36 × 28 px.
    val w = paddingLeft + ((BAR_W + (BARS - 1) * (BAR_W + GAP)) * density).toInt() + paddingRight
    val h = paddingTop + (HEIGHTS.last() * density).toInt() + paddingBottom
    setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
  }

  override fun onDraw(canvas: Canvas) {
    val bottom = height - paddingBottom.toFloat()
    val r = BAR_W * density / 2 // радиус = ширина/2 → скруглённые концы
    for (i in 0 until BARS) {
      val x = paddingLeft + i * (BAR_W + GAP) * density
      val h = HEIGHTS[i] * density
      rect.set(x, bottom - h, x + BAR_W * density, bottom)
      // A fraction of 0.5 gives the colour halfway between off and on.
      paint.color = ColorUtils.blendARGB(offColor, onColor, lit[i])
      canvas.drawRoundRect(rect, r, r, paint)
    }
  }

  override fun onDetachedFromWindow() {
    for (i in animators.indices) { // снапнуть в финальный кадр
      animators[i]?.cancel(); animators[i] = null
      lit[i] = if (i < level) 1f else 0f
    }
    super.onDetachedFromWindow()
  }

  companion object {
    private const val BARS = 3
    private const val BAR_W = 4f
    private const val GAP = 3f
    private val HEIGHTS = floatArrayOf(6f, 10f, 14f)

    /**
     * Задержка → уровень 0..3; пороги берутся из RemoteConfig. Неположительная задержка → 0.
     */
    fun levelFor(pingMs: Double): Int =
      RemoteConfig.current.let { levelFor(pingMs, it.signalFastMs, it.signalMediumMs) }

    /**
     * With fast = 100 and medium = 250, a ping of 80 gives 3, 100 gives 2 (the comparisons are
     * strict), 300 gives 1, and 0 or any negative value gives 0.
     */
    internal fun levelFor(pingMs: Double, fastMs: Int, mediumMs: Int): Int = when {
      pingMs <= 0.0 -> 0          // замер не удался — сигнала нет
      pingMs < fastMs -> 3        // Fast
      pingMs < mediumMs -> 2      // Medium
      else -> 1                   // замер успешен, но слабый
    }
  }
}
