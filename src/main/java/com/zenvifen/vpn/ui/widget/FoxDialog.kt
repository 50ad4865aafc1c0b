package com.zenvifen.vpn.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.DialogFoxBinding
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.performLightClick

/**
 * Custom modal dialog: a card on top of a scrim. Two styles:
 *  - [Style.INFO] - default text sizes;
 *  - [Style.CONFIRM] - smaller title/message text, muted message color, button roles swapped.
 *
 * Usage:
 * ```
 * FoxDialog.with(ctx).style(FoxDialog.Style.CONFIRM)
 *     .title("Trust this client?").message("Code: ABC-1234")
 *     .primary("Reject", danger = true) { ... }
 *     .secondary("Connect") { ... }
 *     .show()
 * ```
 * show() animates in itself: scrim fade 300 ms + card pop-in 220 ms (`cubic-bezier(0.25,0.1,0.25,1)`)
 * and animates out itself before calling back (180 ms). Dismiss: tap on scrim or back (if
 * cancelable), or one of the buttons.
 */
class FoxDialog private constructor(private val context: Context) {

    /**
     * When the context implements this, show() hands the dialog content to it as a [Request]
     * instead of creating a window of its own.
     */
    interface Host {
        /**
         * On this path the host receives the raw actions and onDismiss; nothing in this class
         * invokes them.
         */
        fun showFoxDialog(request: Request)
    }

    class Request(
        val title: CharSequence,
        val message: CharSequence,
        val primaryText: CharSequence?,
        val primaryDanger: Boolean,
        val primaryAction: (() -> Unit)?,
        val secondaryText: CharSequence?,
        val secondaryAction: (() -> Unit)?,
        val cancelable: Boolean,
        val onDismiss: (() -> Unit)?,
    )

    /** INFO: default text sizes. CONFIRM: smaller title/message text, muted message color,
     * button roles swapped. */
    enum class Style { INFO, CONFIRM }

    private var title: CharSequence = ""
    private var message: CharSequence = ""
    private var primaryText: CharSequence? = null
    private var primaryAction: (() -> Unit)? = null
    private var primaryDanger = false
    private var secondaryText: CharSequence? = null
    private var secondaryAction: (() -> Unit)? = null
    private var cancelable = true
    private var onDismiss: (() -> Unit)? = null
    private var style = Style.INFO

    fun style(value: Style) = apply { this.style = value }

    fun title(value: CharSequence) = apply { title = value }
    fun title(@StringRes res: Int) = apply { title = context.getString(res) }
    fun message(value: CharSequence) = apply { message = value }
    fun message(@StringRes res: Int) = apply { message = context.getText(res) }

    /** Primary button ([danger] gives it the danger background). Without a text it shows
     * the "got it" string; [action] runs once the dialog closes. */
    fun primary(text: CharSequence, danger: Boolean = false, action: (() -> Unit)? = null) = apply {
        // Calling primary() again overwrites the text, the danger flag and the action together.
        primaryText = text
        primaryDanger = danger
        primaryAction = action
    }

    fun primary(@StringRes res: Int, danger: Boolean = false, action: (() -> Unit)? = null) =
        primary(context.getString(res), danger, action)

    /** Secondary button. If not set, only the primary remains. */
    fun secondary(text: CharSequence, action: (() -> Unit)? = null) = apply {
        secondaryText = text
        secondaryAction = action
    }

    fun secondary(@StringRes res: Int, action: (() -> Unit)? = null) =
        secondary(context.getString(res), action)

    fun cancelable(value: Boolean) = apply { cancelable = value }

    /** Called when the dialog is dismissed (whether by button or by tap on the scrim). */
    fun onDismiss(action: () -> Unit) = apply { onDismiss = action }

    /**
     * Hands the dialog to a [Host] if the context is one; otherwise builds a ComponentDialog
     * and shows it with the entrance animation.
     */
    fun show(): Dialog {
        // Host path: the activity draws the dialog itself. No window is created here.
        (context as? Host)?.let { host ->
            host.showFoxDialog(
                Request(
                    title, message, primaryText, primaryDanger, primaryAction,
                    secondaryText, secondaryAction, cancelable, onDismiss
                )
            )
            // This Dialog is never shown; the host draws the content, so dismissing or listening
            // on the returned object has no effect on what the user sees.
            return Dialog(context)
        }

        // Not a host: fall back to a ComponentDialog window.
        val dialog = ComponentDialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        val binding = DialogFoxBinding.inflate(LayoutInflater.from(context))
        dialog.setContentView(binding.root)
        dialog.setCancelable(cancelable)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // No system dim and no window animation; the views animate themselves.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Zero turns off window animations, so only the view animations are seen.
            setWindowAnimations(0)
            // Draw under the status and navigation bars.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
        }

        binding.dialogTitle.text = title
        binding.dialogMessage.text = message
        binding.dialogMessage.isVisible = message.isNotEmpty()
        // An empty message hides its scroll container too, so no blank gap is left under the
        // title.
        binding.dialogScroll.isVisible = message.isNotEmpty()

        // CONFIRM: smaller title/message, muted message color, 10 dp gap above the message.
        if (style == Style.CONFIRM) {
            binding.dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            binding.dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            binding.dialogMessage.setTextColor(ContextCompat.getColor(context, R.color.color_muted))
            (binding.dialogScroll.layoutParams as LinearLayout.LayoutParams).topMargin = dp(10)
        }

        // On very narrow screens (< 350 dp) stack vertically so the text doesn't get squeezed.
        if (context.resources.configuration.screenWidthDp < 350) stackButtons(binding, this@FoxDialog)

        // Also stack when a visible button's text doesn't fit its width once laid out.
        if (binding.dialogButtons.isLaidOut && !binding.dialogButtons.isLayoutRequested) {
            // Already vertical when the narrow-screen rule stacked the buttons, so there is
            // nothing left to check.
            if (binding.dialogButtons.orientation != LinearLayout.VERTICAL) {
                val crowded = listOf(binding.dialogPrimary, binding.dialogSecondary).any { b ->
                    b.isVisible &&
                        b.paint.measureText(b.text.toString()) >
                        // Width left for the text inside the button. The whole text is measured as
                        // one line, so any wrapping or ellipsizing counts as crowded.
                        b.width - b.totalPaddingLeft - b.totalPaddingRight
                }
                // Posted for the same reason as in the listener below: no layout param changes
                // during a layout pass.
                if (crowded) binding.dialogButtons.post { stackButtons(binding, this@FoxDialog) }
            }
        } else {
            // Not laid out yet - check exactly once, right after the first layout pass.
            binding.dialogButtons.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int
                ) {
                    // Removed first so the check runs once. stackButtons() requests a new layout,
                    // which would otherwise fire this listener again.
                    v.removeOnLayoutChangeListener(this)
                    if (binding.dialogButtons.orientation != LinearLayout.VERTICAL) {
                        val crowded = listOf(binding.dialogPrimary, binding.dialogSecondary).any { btn ->
                            btn.isVisible &&
                                btn.paint.measureText(btn.text.toString()) >
                                btn.width - btn.totalPaddingLeft - btn.totalPaddingRight
                        }
                        // Posted so the layout params are not changed in the middle of the current
                        // layout pass.
                        if (crowded) binding.dialogButtons.post { stackButtons(binding, this@FoxDialog) }
                    }
                }
            })
        }

        // CONFIRM swaps which view carries the primary and which the secondary role.
        val primaryBtn = if (style == Style.CONFIRM) binding.dialogSecondary else binding.dialogPrimary
        // In CONFIRM the primary text, danger flag and action land on dialogSecondary, and the
        // secondary ones on dialogPrimary.
        val secondaryBtn = if (style == Style.CONFIRM) binding.dialogPrimary else binding.dialogSecondary

        // The primary-role button gets the danger or the light background; the other one the
        // secondary background.
        primaryBtn.setBackgroundResource(
            if (primaryDanger) R.drawable.bg_button_danger else R.drawable.bg_button_light
        )
        primaryBtn.setTextColor(
            ContextCompat.getColor(
                context,
                if (primaryDanger) R.color.color_danger_button_text
                else R.color.color_on_button_light
            )
        )
        primaryBtn.elevation = 0f
        secondaryBtn.setBackgroundResource(R.drawable.bg_button_secondary)
        secondaryBtn.setTextColor(ContextCompat.getColor(context, R.color.color_muted_strong))
        secondaryBtn.elevation = 0f

        // Null only when primary() was never called, because primary() always sets a non-null
        // text.
        primaryBtn.text = primaryText ?: context.getString(R.string.btn_got_it)
        primaryBtn.applyPressScale()
        primaryBtn.setOnClickListener {
            it.performLightClick()
            close(binding, dialog, primaryAction)
        }

        // Hidden when secondary() was never called; the primary button then becomes the only button.
        secondaryBtn.isVisible = secondaryText != null
        secondaryBtn.text = secondaryText
        secondaryBtn.applyPressScale()
        secondaryBtn.setOnClickListener { close(binding, dialog, secondaryAction) }

        if (secondaryText == null) {
            // With just one button - remove the start margin so it stays centered.
            (primaryBtn.layoutParams as LinearLayout.LayoutParams).marginStart = 0
        }

        // Tap on the scrim closes the dialog if cancelable.
        binding.dialogScrim.setOnClickListener { if (cancelable) close(binding, dialog, null) }
        // Runs on every dismissal through close(), including scrim and back, and runs before the
        // clicked button's action.
        dialog.setOnDismissListener { onDismiss?.invoke() }
        // Back goes through close() so the exit animation plays. When not cancelable the callback
        // still consumes back, so the dialog stays open.
        dialog.onBackPressedDispatcher.addCallback(dialog) {
            if (cancelable) close(binding, dialog, null)
        }

        // Initial state for the entrance animation.
        binding.dialogScrim.alpha = 0f
        binding.dialogCard.alpha = 0f
        // Starts at the same 0.96 scale the exit animation ends on, so entry and exit mirror each
        // other.
        binding.dialogCard.scaleX = 0.96f
        binding.dialogCard.scaleY = 0.96f

        // Start the entrance animation once the dialog is shown.
        dialog.setOnShowListener {
            binding.dialogScrim.animate().alpha(1f).setDuration(SCRIM_MS).start()
            binding.dialogCard.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(POP_MS).setInterpolator(POP).start()
        }

        dialog.show()
        return dialog
    }

    /**
     * Truncates rather than rounds. For example, 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    companion object {
        private const val SCRIM_MS = 300L
        private const val POP_MS = 220L
        private const val EXIT_MS = 180L

        /** `cubic-bezier(0.25, 0.1, 0.25, 1)`. */
        private val POP = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)

        fun with(context: Context): FoxDialog = FoxDialog(context)

        /** Stack the buttons vertically, each at full width. */
        private fun stackButtons(binding: DialogFoxBinding, dialog: FoxDialog) {
            binding.dialogButtons.orientation = LinearLayout.VERTICAL
            listOf(binding.dialogPrimary, binding.dialogSecondary).forEach { b ->
                (b.layoutParams as LinearLayout.LayoutParams).apply { width = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f }
            }
            (binding.dialogSecondary.layoutParams as LinearLayout.LayoutParams).apply {
                // marginStart is cleared along with left and right because a start margin takes
                // precedence over leftMargin. The 10 dp top margin becomes the gap between the
                // stacked buttons.
                marginStart = 0; leftMargin = 0; rightMargin = 0; topMargin = dialog.dp(10)
            }
            binding.dialogButtons.requestLayout()
        }

        private fun close(
            binding: DialogFoxBinding,
            dialog: ComponentDialog,
            after: (() -> Unit)?,
        ) {
            // Both views fade over EXIT_MS. Only the card animation carries the end action, so
            // dismissal waits for the card.
            binding.dialogScrim.animate().alpha(0f).setDuration(EXIT_MS).start()
            binding.dialogCard.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                .setDuration(EXIT_MS)
                .withEndAction {
                    // Guarded so a dialog already dismissed by other means during the 180 ms exit
                    // is not dismissed again. Dismiss fires the onDismiss listener, so onDismiss
                    // always runs before the button action below.
                    if (dialog.isShowing) dialog.dismiss()
                    after?.invoke()
                }
                .start()
        }
    }
}
