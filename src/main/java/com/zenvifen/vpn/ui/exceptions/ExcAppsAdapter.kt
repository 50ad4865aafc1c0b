package com.zenvifen.vpn.ui.exceptions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.vpn.databinding.ItemExcAppBinding
import com.zenvifen.vpn.databinding.ItemExcEmptyBinding
import com.zenvifen.vpn.databinding.ItemExcNoteBinding
import com.zenvifen.vpn.databinding.ItemExcSkeletonBinding

/**
 * The Exceptions list: app rows with a toggle switch, loading skeletons, an empty row and a
 * trailing note.
 */
class ExcAppsAdapter(private val onToggle: (InstalledApps.App, Boolean) -> Unit) :
    ListAdapter<ExcRow, RecyclerView.ViewHolder>(DIFF) {

    /** Key of the row marked by [lift] (null = none); cleared by [consumeLift]. */
    private var liftKey: String? = null

    /** Marks the app row for [pkg] to be consumed by [consumeLift]. */
    fun lift(pkg: String) { liftKey = "app:$pkg" }

    /** True (and clears [liftKey]) only when [holder] shows the marked row. */
    fun consumeLift(holder: RecyclerView.ViewHolder): Boolean {
        // NO_POSITION means the holder is not bound to a row right now. Returning false here
        // leaves liftKey set, so a later holder can still consume it.
        val pos = holder.adapterPosition
        if (pos == RecyclerView.NO_POSITION) return false
        val want = liftKey ?: return false
        // The match is by key, not by position, so the mark still finds its row if the list is
        // reordered between lift and consume.
        if (getItem(pos).key != want) return false
        liftKey = null
        return true
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is ExcRow.App      -> TYPE_APP
            is ExcRow.Skeleton -> TYPE_SKELETON
            ExcRow.Empty       -> TYPE_EMPTY
            ExcRow.Note        -> TYPE_NOTE
        }
    }

    /**
     *  The last card position: the row before a trailing [ExcRow.Note], else the last row;
     *  -1 when the list is empty.
     **/
    fun lastCardPosition(): Int {
        val n = itemCount
        if (n == 0) return -1
        // Five rows ending in Note give 3. A list holding only Note gives -1, the same as an empty
        // list.
        return if (getItem(n - 1) is ExcRow.Note) n - 2 else n - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch serves TYPE_EMPTY and any other view type.
        return when (viewType) {
            TYPE_APP      -> AppHolder(ItemExcAppBinding.inflate(inflater, parent, false))
            TYPE_SKELETON -> SkeletonHolder(ItemExcSkeletonBinding.inflate(inflater, parent, false))
            TYPE_NOTE     -> object : RecyclerView.ViewHolder(
                                 ItemExcNoteBinding.inflate(inflater, parent, false).root) {}
            else          -> object : RecyclerView.ViewHolder(
                                 ItemExcEmptyBinding.inflate(inflater, parent, false).root) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is ExcRow.App      -> (holder as AppHolder).bind(row)
            is ExcRow.Skeleton -> (holder as SkeletonHolder).bind(row)
            ExcRow.Empty, ExcRow.Note -> Unit                      // fully static layouts
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val row = getItem(position)
        // The in-place path runs only when the payload is present and both the holder and the row
        // are app types. An empty payload list, or any other mix, falls back to a full bind.
        if (CHECK_PAYLOAD in payloads && holder is AppHolder && row is ExcRow.App) {
            holder.row = row
            holder.vb.appSwitch.setChecked(row.checked, true)   // in-place, no rebind/flicker
            holder.vb.root.isSelected = row.checked
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /** A real row. Tap anywhere flips the switch via [onToggle]; the whole card is the hit area. */
    internal inner class AppHolder(val vb: ItemExcAppBinding) : RecyclerView.ViewHolder(vb.root) {
        var row: ExcRow.App? = null
        init {
            vb.root.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                // The item is read from the adapter at tap time, not from the cached row, so the
                // flip starts from the current checked state.
                val item = getItem(pos) as? ExcRow.App ?: return@setOnClickListener
                row = item
                // The switch flips at once, and onToggle receives the new value. The row itself
                // changes only when a new list is submitted.
                vb.appSwitch.setChecked(!item.checked, true)
                onToggle(item.app, !item.checked)
                // clear the pressed state once the tap is handled
                it.post { it.isPressed = false; it.jumpDrawablesToCurrentState() }
            }
        }
        fun bind(r: ExcRow.App) {
            row = r
            ExcRowAnimator.resetLift(vb.root)                 // clear any lift left on a recycled row
            vb.appName.text = r.app.name
            vb.appPackage.text = r.app.pkg
            vb.appIcon.setImageDrawable(r.app.icon)
            vb.appSwitch.setChecked(r.checked, false)
            vb.root.contentDescription = r.app.name
            // Selected state mirrors checked, so selector drawables on the card follow the toggle.
            vb.root.isSelected = r.checked
        }
    }

    /** Loading skeleton: two static tinted bars (no pulse, no animator). */
    internal class SkeletonHolder(private val vb: ItemExcSkeletonBinding) : RecyclerView.ViewHolder(vb.root) {
        init {
            // 12dp rounded icon placeholder
            vb.skelIcon.cornerRadius = 12f * vb.root.resources.displayMetrics.density
        }

        /** Applies the row's alpha and the per-index bar weights. */
        fun bind(r: ExcRow.Skeleton) {
            for (i in 0..<vb.root.childCount) vb.root.getChildAt(i).alpha = r.alpha
            // Weights cycle every six indices: index 7 uses slot 1, giving 0.46 and 0.52. A
            // negative index gives a negative remainder and fails the array lookup.
            setWeight(vb.skelBar1, W1[r.index % W1.size])
            setWeight(vb.skelBar2, W2[r.index % W2.size])
        }
        private fun setWeight(v: View, fraction: Float) {
            // This cast requires the bars to sit directly in a LinearLayout. Assigning
            // layoutParams back makes the new weight take effect.
            val lp = v.layoutParams as LinearLayout.LayoutParams
            lp.weight = fraction
            v.layoutParams = lp
        }
    }

    /**
     * skeletonAlpha is not clamped. Index 3 gives 0.58 and index 7 gives 0.02, and from index 8
     * the value is negative.
     */
    companion object {
        /** Alpha drops by 0.14 per skeleton index. */
        fun skeletonAlpha(index: Int): Float = 1f - (index * 0.14f)

        private const val TYPE_APP = 0
        private const val TYPE_SKELETON = 1
        private const val TYPE_EMPTY = 2
        private const val TYPE_NOTE = 3

        private const val CHECK_PAYLOAD = "checked"    // partial payload for a checked-state change

        /** Per-index bar weights, cycled by the skeleton index. */
        private val W1 = floatArrayOf(0.58f, 0.46f, 0.68f, 0.52f, 0.62f, 0.44f)
        private val W2 = floatArrayOf(0.40f, 0.52f, 0.34f, 0.46f, 0.38f, 0.50f)

        // areItemsTheSame = stable key; areContentsTheSame = full row equality; a change on the
        // same app instance is reported as CHECK_PAYLOAD so it updates in place.
        private val DIFF = object : DiffUtil.ItemCallback<ExcRow>() {
            // Equal keys mean the same row, so DiffUtil reports a change or a move rather than a
            // removal plus an insertion.
            override fun areItemsTheSame(oldItem: ExcRow, newItem: ExcRow): Boolean =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: ExcRow, newItem: ExcRow): Boolean =
                oldItem == newItem

            // A payload is sent only for the same App instance. A new App object for the same
            // package returns null, so the row gets a full bind.
            override fun getChangePayload(oldItem: ExcRow, newItem: ExcRow): Any? =
                if (oldItem is ExcRow.App && newItem is ExcRow.App && oldItem.app === newItem.app) CHECK_PAYLOAD else null
        }
    }
}
