/*
 * Shows a short message near the bottom of the current activity's window. show picks an activity
 * and hands the text to it if it implements Host. Otherwise it adds a styled TextView to the
 * content frame, fades it in, keeps it for SHOW_MS, then fades it out and removes it. When no live
 * activity or content frame is found, it falls back to a system Toast. attach and detach keep the
 * last activity for callers whose context is not an activity, and calls off the main thread are
 * moved to it before any view is touched.
 */
package com.zenvifen.vpn.ui.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.zenvifen.vpn.R

import java.lang.ref.WeakReference

/**
 * Transient message shown as an in-window floating view (fade in, show, fade out), falling back to
 * [android.widget.Toast] when no usable activity is available.
 */
object FoxToast {
    interface Host {
        fun showFoxToast(text: CharSequence)
    }

    private const val SHOW_MS = 2200L
    private const val FADE_MS = 200L
    private const val TAG = "fox_toast"

    /**
     * Held weakly, so storing the last attached activity here never keeps it from being garbage
     * collected.
     */
    private var current: WeakReference<Activity?>? = null

    fun attach(activity: Activity) { current = WeakReference(activity) }

    fun detach(activity: Activity) {
        // Cleared only when the detaching activity is the stored one, so a late detach from an
        // older activity does not drop a newer one.
        if (current?.get() === activity) current = null
    }

    fun show(context: Context, @StringRes textRes: Int) =
        show(context, context.getString(textRes))

    fun show(context: Context, text: CharSequence) {
        // Prefer the hosting Activity, falling back to the last attached one.
        val activity = (findActivity(context) ?: current?.get())
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: current?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
        (activity as? Host)?.let { host ->
            if (Looper.myLooper() == Looper.getMainLooper()) host.showFoxToast(text)
            else (host as Activity).runOnUiThread { host.showFoxToast(text) }
            return
        }
        // This line is also reached with a null activity. In that case the system Toast uses the
        // application context, so it does not depend on any window.
        val contentFrame = activity?.findViewById<FrameLayout>(android.R.id.content)
        if (activity == null || contentFrame == null) {
            Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
            return
        }
        // Off the main thread, the whole call reruns on the content frame's thread through post.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            contentFrame.post { show(activity, text) }
            return
        }
        val res = contentFrame.resources
        // At most one message is shown: any previous one, found by its tag, is removed at once.
        contentFrame.findViewWithTag<TextView>(TAG)?.let(contentFrame::removeView)

        val view = TextView(activity).apply {
            tag = TAG
            setText(text)
            setTextColor(ContextCompat.getColor(activity, R.color.color_on_surface))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = ResourcesCompat.getFont(activity, R.font.instrument_sans_medium)
            gravity = android.view.Gravity.CENTER
            setPadding(dp(res, 18), dp(res, 12), dp(res, 18), dp(res, 12))
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(activity, R.color.color_surface_light))
                cornerRadius = dp(res, 16).toFloat()
            }
            elevation = dp(res, 8).toFloat()
            outlineProvider = null
            alpha = 0f
            // The view starts transparent and 8dp low, so the entry animation fades it in and
            // slides it up.
            translationY = dp(res, 8).toFloat()
        }

        val bottomInset = ViewCompat.getRootWindowInsets(contentFrame)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.BOTTOM
            // Places the message above the system bars and the tab bar with a 12dp gap. The insets
            // count as 0 when the frame has none yet.
            bottomMargin = bottomInset +
                res.getDimensionPixelSize(R.dimen.tab_bar_height) + dp(res, 12)
            marginStart = dp(res, 24); marginEnd = dp(res, 24)
        }
        contentFrame.addView(view, lp)

        view.animate().alpha(1f).translationY(0f).setDuration(FADE_MS).start()
        // The fade-out starts SHOW_MS after the fade-in began, so the message is fully visible for
        // about 2000 ms.
        view.postDelayed({
            view.animate().alpha(0f).translationY(dp(res, 8).toFloat())
                .setDuration(FADE_MS)
                .withEndAction { contentFrame.removeView(view) }
                .start()
        }, SHOW_MS)
    }

    private fun findActivity(context: Context): Activity? {
        // Unwraps ContextWrapper layers until an Activity turns up; any other kind of context ends
        // the search with null.
        var c: Context = context
        while (c !is Activity) {
            if (c !is ContextWrapper) return null
            c = c.baseContext
        }
        return c
    }

    private fun dp(resources: Resources, value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
