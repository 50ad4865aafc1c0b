package com.zenvifen.vpn.ui.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.ViewSheetFrameBinding

/**
 * Base of the app's bottom sheets: a rounded frame with a grab handle ([ViewSheetFrameBinding])
 * into whose body each sheet inflates its own content. Sheets open fully expanded and close on a
 * drag down, a tap on the scrim or back.
 */
abstract class FoxBottomSheet : BottomSheetDialogFragment() {

    private var frame: ViewSheetFrameBinding? = null

    /**
     * Non-null makes a fixed tall sheet whose top edge sits this many px below the screen top;
     * null sizes the sheet to its content.
     */
    open val fullHeightTop: Int? = null

    /** Whether the grab handle above the content is shown. */
    open val showHandle: Boolean = true

    /** How strongly the screen behind the sheet is dimmed, 0..1. */
    open fun getScrimOpacity(): Float = DEFAULT_SCRIM

    /** Inflates the sheet's content into [body], attached to it. */
    abstract fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?)

    override fun getTheme(): Int = R.style.Theme_Zenvifen_Sheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val f = ViewSheetFrameBinding.inflate(inflater, container, false)
        frame = f
        f.sheetHandle.isVisible = showHandle
        onCreateSheetContent(inflater, f.sheetBody, savedInstanceState)
        return f.root
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(getScrimOpacity())
        }
        val behavior = dialog.behavior
        behavior.maxWidth = resources.getDimensionPixelSize(R.dimen.sheet_max_width)
        behavior.skipCollapsed = true
        val top = fullHeightTop
        // BottomSheetDialog adds this fragment's view straight into its sheet container.
        val sheet = view?.parent as? View
        if (top != null && sheet != null) {
            // The sheet container gets a fixed height; the frame and its body fill it, so content
            // with a weighted list stretches to the bottom.
            sheet.layoutParams.height = resources.displayMetrics.heightPixels - top
            frame?.let { f ->
                f.root.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                f.sheetBody.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            sheet.requestLayout()
        }
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onDestroyView() {
        frame = null
        super.onDestroyView()
    }

    private companion object {
        const val DEFAULT_SCRIM = 0.5f
    }
}
