/*
 * Shows a full-screen prompt that the installed version must be updated, with the available
 * update's non-blank changelog lines and one button that calls AppUpdates.start(). onCreateDialog
 * builds a black, title-less ComponentDialog whose back press moves the task to the background.
 * onViewCreated fills the text and changelog rows, then collects AppUpdates.state into
 * renderButton. onStart stretches the window edge to edge. The binding is shared between these
 * steps: it is set in onCreateView and cleared in onDestroyView, so every user returns early once
 * it is null.
 */
package com.zenvifen.vpn.ui.update

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.DialogForcedUpdateBinding
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import kotlinx.coroutines.launch

/**
 * The "this version is no longer supported — update now" screen.
 *
 * A full-screen dialog, non-cancelable (so a stray back/outside tap can't
 * dismiss it), whose only action is starting the update.
 */
class ForcedUpdateDialog : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: DialogForcedUpdateBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // ComponentDialog supplies the onBackPressedDispatcher used next, and the callback is
        // scoped to this dialog's lifecycle.
        val dialog = ComponentDialog(requireContext(), android.R.style.Theme_Black_NoTitleBar)
        dialog.onBackPressedDispatcher.addCallback(dialog) {
            // Back sends the whole app to the background instead of dismissing.
            activity?.moveTaskToBack(true)
        }
        // Stops back and outside taps from dismissing the dialog, so the back callback above is
        // the only back handling.
        isCancelable = false
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = DialogForcedUpdateBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skips all setup if the view was already destroyed.
        val b = binding ?: return

        b.forcedRoot.applySystemBarInsets(true, true, true)

        // Only the second value of the pair is used, formatted into the body text.
        val (_, installed) = AppUpdates.installedVersion(requireContext())
        b.forcedText.text = getString(R.string.forced_update_text, installed)

        // Non-blank changelog lines of the available update.
        val notes = AppUpdates.available?.changelog.orEmpty().filter { it.isNotBlank() }
        // The title and list hide together when nothing survives the filter; a changelog of "" and
        // " " shows neither.
        b.forcedWhatsNewTitle.isVisible = notes.isNotEmpty()
        b.forcedChangelog.isVisible = notes.isNotEmpty()
        // Only the first row gets no top margin, so rows are spaced 10dp apart with no gap above
        // the list.
        notes.forEachIndexed { i, note -> b.forcedChangelog.addView(changelogRow(note, first = i == 0)) }

        b.forcedButton.applyPressScale()
        b.forcedButton.setOnClickListener {
            it.performLightClick()
            AppUpdates.start()
        }

        // Re-render the button from the update state while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled below STARTED and restarted on return, so the button
            // re-renders from the current state after the screen comes back.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppUpdates.state.collect { renderButton(it) }
            }
        }
    }

    private fun renderButton(state: AppUpdates.State) {
        val b = binding ?: return
        val button = b.forcedButton ?: return
        val busy: Boolean
        // busy is a val that each branch assigns exactly once, which Kotlin checks as definite
        // assignment.
        val label = when (state) {
            is AppUpdates.State.Downloading -> {
                busy = true
                // With percent 42 the formatted downloading string shows that number; a null
                // percent falls back to the generic downloading label.
                state.percent?.let { getString(R.string.forced_update_downloading, it) }
                    ?: getString(R.string.update_downloading)
            }
            is AppUpdates.State.Installing -> {
                busy = true
                getString(R.string.update_installing)
            }
            else -> {
                busy = false
                getString(R.string.forced_update_button)
            }
        }
        button.text = label
        // Downloading and Installing disable the button so start is not triggered again; any other
        // state restores the enabled default label.
        button.isEnabled = !busy
        button.alpha = if (busy) 0.7f else 1f
    }

    /** One "What's new" line: a dot bullet followed by the text. */
    private fun changelogRow(text: String, first: Boolean): View {
        val ctx = requireContext()
        // Converts dp to pixels: at density 2.0, the 10dp gap becomes 20px and the 6dp dot 12px.
        val dp = resources.displayMetrics.density
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { if (!first) it.topMargin = (10 * dp).toInt() }

            addView(View(ctx).apply {
                setBackgroundResource(R.drawable.bg_dot)
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.color_muted_label)
                )
                layoutParams = LinearLayout.LayoutParams((6 * dp).toInt(), (6 * dp).toInt()).also {
                    // Moves the dot down from the row's top edge; the end margin separates it from
                    // the text.
                    it.topMargin = (7 * dp).toInt()
                    it.marginEnd = (12 * dp).toInt()
                }
            })
            addView(TextView(ctx).apply {
                this.text = text
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(ContextCompat.getColor(ctx, R.color.color_muted_strong))
                typeface = ResourcesCompat.getFont(ctx, R.font.instrument_sans_regular)
                setLineSpacing(0f, 1.2f)
                gravity = Gravity.START
                // Zero width with weight 1 gives the text the width left after the dot, so long
                // notes wrap.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                )
            })
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Forces the dialog window to fill the screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(R.color.color_background)
            // Content draws behind the system bars, and applySystemBarInsets on the root pads it
            // back inside them.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onDestroyView() {
        // Cleared before super so a late renderButton call finds null and returns.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "forced_update"

        fun show(fm: FragmentManager) {
            // Committing a dialog after state is saved would throw, so the call does nothing
            // instead.
            if (fm.isStateSaved) return
            // A fragment already under this tag blocks a second copy from stacking.
            if (fm.findFragmentByTag(TAG) != null) return
            ForcedUpdateDialog().show(fm, TAG)
        }
    }
}
