package com.zenvifen.vpn.ui.exceptions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.PathInterpolator
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import kotlin.math.abs

/**
 * Item animator that keeps add/remove subtle and drives vertical position changes
 * with a springy settle curve. Rows accepted by [shouldLift] are raised with a
 * tinted, rounded background that fades out near the end of the move.
 */
class ExcRowAnimator(context: Context, private val shouldLift: (RecyclerView.ViewHolder) -> Boolean) : DefaultItemAnimator() {

    private val density = context.resources.displayMetrics.density
    private val liftColor = ContextCompat.getColor(context, R.color.color_row_lifted)
    private val running = mutableSetOf<RecyclerView.ViewHolder>()

    init {
        addDuration = 160
        removeDuration = 120
        changeDuration = 180
    }

    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val view = holder.itemView
        // Measures from where the row is drawn now, so a move that interrupts one still in flight
        // continues from its current offset.
        val dy = toY - (fromY + view.translationY)
        if (dy == 0f) {
            dispatchMoveFinished(holder)
            return false
        }
        // Cancelling runs the earlier listener, which zeroes translationY and finishes that move,
        // so dy has to be read before this call.
        view.animate().cancel()
        view.translationY = -dy
        // Bigger jumps take a little longer so the spring settle reads naturally.
        val duration = (1000 * (0.30f + (abs(dy) / density / 900f)).coerceIn(0.34f, 1.05f)).toLong()
        // Only rows accepted by the caller's predicate get the lifted look.
        if (shouldLift(holder)) {
            // Drops any earlier fade and restores the real background, so the saved background is
            // never a previous lift drawable.
            resetLift(view)
            view.setTag(R.id.tag_row_background, view.background)
            view.setTag(R.id.tag_row_lifted, true)
            view.translationZ = 1f
            view.outlineProvider = null // no outline, so the raised row casts no shadow
            val liftBackground = GradientDrawable().apply {
                setColor(liftColor)
                cornerRadius = 18 * density
            }
            view.background = liftBackground
            // Fade the lifted background out towards the end of the settle.
            ValueAnimator.ofInt(255, 0).apply {
                // Duration runs from 340 to 1050 ms. For example, a 45 dp jump gives 350 ms, so
                // the fade starts at 245 ms and ends at 545 ms, after the row has settled.
                startDelay = (duration * 0.7f).toLong()
                this.duration = 300
                addUpdateListener { liftBackground.alpha = it.animatedValue as Int }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Only reset the lift if this fade is still the one we own — a fast
                        // sort may have re-claimed the row and started its own.
                        if (view.getTag(R.id.tag_row_fade) === animation) resetLift(view)
                    }
                })
            }.also {
                view.setTag(R.id.tag_row_fade, it)
                it.start()
            }
        }

        // Keep isRunning() true until the spring animation actually ends.
        running += holder
        dispatchMoveStarting(holder)
        view.animate()
            .translationY(0f)
            .setDuration(duration)
            .setInterpolator(SPRING) // the moving row eases with the springy settle
            .setUpdateListener { (view.parent as? View)?.invalidate() } // redraw the moving row above its siblings
            .setListener(object : AnimatorListenerAdapter() {
                // Guards against a second end callback, so the move is reported finished once and
                // the holder leaves the running set once.
                private var done = false
                override fun onAnimationCancel(animation: Animator) {
                    view.translationY = 0f
                }
                override fun onAnimationEnd(animation: Animator) {
                    if (!done) {
                        done = true
                        view.animate().setListener(null).setUpdateListener(null)
                        view.isPressed = false
                        running -= holder
                        dispatchMoveFinished(holder)
                        // Only reports overall completion when neither these moves nor the base
                        // animator's work remain.
                        if (!this@ExcRowAnimator.isRunning()) dispatchAnimationsFinished()
                    }
                }
            })
            .start()
        return false // don't register a holder-keyed move request; we run immediately
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        if (running.contains(item)) {
            // Cancelling runs the end listener, which removes the holder and dispatches its finish
            // before the base class handles the item.
            item.itemView.animate().cancel()
        }
        super.endAnimation(item)
    }

    override fun endAnimations() {
        // Iterate over a copy: cancelling removes holders from the set.
        running.toList().forEach {
            it.itemView.animate().cancel()
        }
        super.endAnimations()
    }

    override fun isRunning(): Boolean = running.isNotEmpty() || super.isRunning()

    companion object {
        private val SPRING = PathInterpolator(0.28f, 1.12f, 0.36f, 1f)

        // Put back whatever background the row had before we lifted it.
        fun resetLift(view: View) {
            val fade = view.getTag(R.id.tag_row_fade) as? ValueAnimator
            // The tag is cleared before cancelling, so the cancelled fade's end check fails and
            // does not call back into this reset.
            view.setTag(R.id.tag_row_fade, null)
            fade?.cancel()
            if (view.getTag(R.id.tag_row_lifted) == true) {
                view.background = view.getTag(R.id.tag_row_background) as? Drawable
                view.setTag(R.id.tag_row_background, null)
                view.setTag(R.id.tag_row_lifted, null)
            }
            view.translationZ = 0f
            view.isPressed = false
            (view.parent as? View)?.invalidate()
        }
    }
}
