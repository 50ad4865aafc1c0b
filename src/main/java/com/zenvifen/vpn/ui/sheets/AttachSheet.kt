/*
 * Builds a bottom sheet that offers four attachment sources (photo, video, camera, file) and
 * reports the chosen one to the parent fragment. Option rows are inflated from a fixed table in
 * onViewCreated. A tap dismisses the sheet and calls the parent's Host callback, if the parent
 * implements it.
 */
package com.zenvifen.vpn.ui.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.ItemAttachOptionBinding
import com.zenvifen.vpn.databinding.SheetSupportAttachBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick

class AttachSheet : FoxBottomSheet() {

    /**
     * Only a parent fragment implementing this receives the pick. If the sheet is shown from
     * elsewhere, taps just dismiss it.
     */
    interface Host { fun onAttachPicked(kind: Kind) }
    enum class Kind { PHOTO, VIDEO, CAMERA, FILE }

    /**
     * Non-null only between onCreateSheetContent and onDestroyView.
     */
    private var b: SheetSupportAttachBinding? = null

    override fun onCreateSheetContent(
        inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?,
    ) { b = SheetSupportAttachBinding.inflate(inflater, body, true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns early if the content was never inflated, so no rows are built.
        val binding = b ?: return
        binding.sheetContent.applySystemBarInsets(bottom = true)
        // Each entry pairs a Kind with its icon and a (title, subtitle) string pair. List order is
        // the on-screen row order.
        listOf(
            Triple(Kind.PHOTO, R.drawable.ic_sym_photo_library,
                R.string.support_attach_photo to R.string.support_attach_photo_sub),
            Triple(Kind.VIDEO, R.drawable.ic_sym_videocam,
                R.string.support_attach_video to R.string.support_attach_video_sub),
            Triple(Kind.CAMERA, R.drawable.ic_sym_photo_camera,
                R.string.support_attach_camera to R.string.support_attach_camera_sub),
            Triple(Kind.FILE, R.drawable.ic_sym_description,
                R.string.support_attach_file to R.string.support_attach_file_sub),
        ).forEach { (kind, icon, labels) ->
            val row = ItemAttachOptionBinding.inflate(layoutInflater, binding.attachList, false)
            row.attachIcon.setImageResource(icon)
            row.attachName.setText(labels.first)
            row.attachSub.setText(labels.second)
            row.root.setOnClickListener {
                it.performLightClick()
                // The parent is looked up before dismiss() so it is read while the sheet still
                // belongs to it.
                val host = parentFragment as? Host
                dismiss()
                host?.onAttachPicked(kind)
            }
            binding.attachList.addView(row.root)
        }
    }

    /**
     * The binding is cleared before super so no view references outlive the sheet's views.
     */
    override fun onDestroyView() { b = null; super.onDestroyView() }

    companion object { const val TAG = "attach_sheet" }
}
