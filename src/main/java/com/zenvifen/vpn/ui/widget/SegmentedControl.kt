package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zenvifen.vpn.R
import com.zenvifen.vpn.utils.performLightClick

/**
 * Сегментный переключатель: трек, внутри которого скользит капсула под выбранным сегментом.
 * Цвета подписей — через [R.color.segment_text_color], фон трека и капсулы — ресурсы.
 *
 * Сегменты — простые TextView в LinearLayout (полностью программно, без XML-разметки).
 * Подпись уменьшается при измерении (см. onMeasure), чтобы самая длинная влезала в сегмент.
 */
class SegmentedControl @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  /** Колбэк по смене выбранного сегмента (по инициативе пользователя). */
  var onSegmentSelected: ((index: Int) -> Unit)? = null

  /** Текущий выбранный сегмент. */
  var selectedIndex: Int = 0
    private set

  private val gap = resources.getDimensionPixelSize(R.dimen.segment_container_padding)
  private val pill = View(context).apply { setBackgroundResource(R.drawable.bg_segment_pill) }
  private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
  private val segments = mutableListOf<TextView>()
  private val textPad = (4 * resources.displayMetrics.density).toInt()
  private var pillMoving = false

  init {
    setBackgroundResource(R.drawable.bg_segment_track)
    setPadding(gap, gap, gap, gap)
    // Пилюля под рядом: позиционируется через translationX.
    addView(pill, LayoutParams(0, resources.getDimensionPixelSize(R.dimen.segment_height)))
    addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
  }

  /**
   * Задаёт подписи сегментов и выбирает [selected]. Пересоздаёт ряд. Пилюля встаёт на
   * выбранный сегмент без анимации.
   */
  fun setSegments(labels: List<String>, selected: Int = 0) {
    row.removeAllViews()
    segments.clear()
    labels.forEachIndexed { i, label ->
      val tv = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(textPad, 0, textPad, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP)
        typeface = ResourcesCompat.getFont(context, R.font.instrument_sans_medium)
        setTextColor(ContextCompat.getColorStateList(context, R.color.segment_text_color))
        isClickable = true
        isFocusable = true
        setOnClickListener {
          // Tapping the segment that is already selected gives no click feedback and no callback.
          if (i != selectedIndex) {
            performLightClick(it)
            select(i, animate = true)
            onSegmentSelected?.invoke(i)
          }
        }
      }
      val lp = LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.segment_height), 1f)
      // Gaps go only between segments, which matches gap * (size - 1) in onMeasure.
      if (i > 0) lp.marginStart = gap
      row.addView(tv, lp)
      segments.add(tv)
    }
    select(selected, animate = false)
  }

  /** Выбирает сегмент; анимирует переезд пилюли (если виджет уже разложен и [animate]). */
  fun select(index: Int, animate: Boolean) {
    // An out-of-range index is ignored, and this includes every index when there are no labels.
    // selectedIndex keeps its old value.
    if (index !in segments.indices) return
    selectedIndex = index
    for (i in segments.indices) segments[i].isSelected = i == index
    // Segments have no left or width until the first layout, so the pill is placed from onLayout
    // instead.
    if (!isLaidOut) { requestLayout(); return } // первичный выбор подхватится в onLayout
    movePill(animate)
  }

  /** Уменьшает размер подписи (не ниже MIN_TEXT_SP), чтобы самая длинная влезала в сегмент. */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    if (segments.isNotEmpty() && w > 0) {
      // Space for the labels is the width minus the padding and the gaps between segments. For
      // example, width 300, gap 4 and 3 segments give 300 - 8 - 8 = 284, so segW is 94.
      val avail = w - paddingLeft - paddingRight - gap * (segments.size - 1)
      val segW = avail / segments.size
      val padW = textPad * 2
      val maxPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SP, resources.displayMetrics)
      val minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SP, resources.displayMetrics)
      val paint = android.text.TextPaint(segments[0].paint)
      paint.textSize = maxPx
      val widest = segments.maxOf { paint.measureText(it.text.toString()) }
      val target = when {
        // Empty labels measure 0 wide, so this guard keeps the scale below from dividing by zero.
        // Example at density 1: segW 94, padW 8, maxPx 14 and widest 115 give 14 * 86 / 115 ≈
        // 10.5, which is raised to minPx 11.
        widest <= segW - padW || widest <= 0f -> maxPx
        else -> (maxPx * (segW - padW) / widest).coerceAtLeast(minPx)
      }
      // setTextSize requests a new layout. Setting it only when the size differs stops each
      // measure pass from scheduling another one.
      segments.forEach { if (it.textSize != target) it.setTextSize(TypedValue.COMPLEX_UNIT_PX, target) }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  /** Держит пилюлю под выбранным сегментом: на первом layout (без анимации) и при ресайзе. */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val target = segments.getOrNull(selectedIndex) ?: return
    if (pill.layoutParams.width != target.width) {
      pill.layoutParams = pill.layoutParams.apply { width = target.width }
      // Changing layoutParams inside onLayout schedules another layout. The move is posted so it
      // runs after this pass and not in the middle of it.
      post { movePill(animate = false) }
    } else if (!pillMoving && pill.translationX != target.left.toFloat()) {
      movePill(animate = false)
    }
  }

  private fun movePill(animate: Boolean) {
    val target = segments.getOrNull(selectedIndex) ?: return
    val x = target.left.toFloat()
    // withEndAction does not run on cancel, so both branches below set pillMoving themselves.
    pill.animate().cancel()
    if (animate) {
      pillMoving = true
      pill.animate()
        .translationX(x).setDuration(PILL_DURATION_MS).setInterpolator(PILL_INTERPOLATOR)
        .withEndAction { pillMoving = false }.start()
    } else {
      pillMoving = false
      pill.translationX = x
    }
  }

  private companion object {
    private const val TEXT_SP = 14f
    /** Нижняя граница подписи при длинных заголовках. */
    private const val MIN_TEXT_SP = 11f
    private const val PILL_DURATION_MS = 400L
    private val PILL_INTERPOLATOR = PathInterpolator(0.16f, 0.86f, 0.2f, 1f)
  }
}
