/*
 * Renders a support chat as a RecyclerView list of UiMessage items, with two row kinds: system
 * notices and message bubbles. ListAdapter and DIFF treat rows with the same id as the same item,
 * and redraw them only when UiMessage equality reports a change. A message row first resets every
 * view it shares with earlier bindings, then shows only the media, voice, file or text sections
 * the message carries, plus a status icon when the message is outgoing. The adapter holds the
 * audio player state; setAudioState refreshes only the affected voice rows through a payload, so
 * those rows redraw just their voice controls. The first bind of each id may play an enter
 * animation, tracked in seen.
 */
package com.zenvifen.vpn.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.support.MediaCache
import com.zenvifen.vpn.support.UiMessage
import com.zenvifen.vpn.support.audioKey
import com.zenvifen.vpn.utils.AudioPlayer
import com.zenvifen.vpn.utils.MediaStoreUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * scope runs the thumbnail loads in bindMedia, and the four callbacks are called only from click
 * listeners set during binding, each receiving the bound message.
 */
class SupportAdapter(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onMediaClick: (UiMessage) -> Unit,
    private val onVoiceClick: (UiMessage) -> Unit,
    private val onFileClick: (UiMessage) -> Unit,
    private val onRetry: (UiMessage) -> Unit,
) : ListAdapter<UiMessage, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        private const val TYPE_SYSTEM = 0
        private const val TYPE_MESSAGE = 1
        /**
         * A bare object compares by identity, so payloads.contains matches only this exact
         * instance.
         */
        private val PAYLOAD_AUDIO = Any()

        private val DIFF = object : DiffUtil.ItemCallback<UiMessage>() {
            override fun areItemsTheSame(a: UiMessage, b: UiMessage) = a.id == b.id
            override fun areContentsTheSame(a: UiMessage, b: UiMessage) = a == b
        }
    }

    /**
     * Ids of messages bound at least once. add returns false for a repeat, so each id gets at most
     * one chance to animate, and nothing here removes ids.
     */
    private val seen = HashSet<Long>()
    /** Whether messages bound for the first time play the enter animation. */
    var animateEnter = false

    /**
     * Last player state passed to setAudioState; bindVoice reads it on every full or payload bind.
     */
    private var audio = AudioPlayer.State()
    /**
     * Read once from the constructor context and used to turn dp values into pixels.
     */
    private val density = context.resources.displayMetrics.density

    /** Update only the voice rows affected by a player state change. */
    fun setAudioState(state: AudioPlayer.State) {
        val old = audio
        audio = state
        // Both the old and the new playing rows must redraw. For example, going from "a" to "b"
        // refreshes both, "a" to "a" refreshes one after distinct, and null to null refreshes
        // none.
        val keys = listOfNotNull(old.playingKey, state.playingKey).distinct()
        for (key in keys) {
            // Linear scan per key; only the first row whose audioKey matches is refreshed.
            val idx = currentList.indexOfFirst { audioKey(it) == key }
            // The payload routes this change to the partial bind below instead of a full rebind.
            if (idx >= 0) notifyItemChanged(idx, PAYLOAD_AUDIO)
        }
    }

    override fun getItemViewType(position: Int) =
        if (getItem(position).isSystem) TYPE_SYSTEM else TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_SYSTEM)
            SystemViewHolder(inflater.inflate(R.layout.item_support_system, parent, false))
        else MessageViewHolder(inflater.inflate(R.layout.item_support_message, parent, false))
    }

    /**
     * Full bind used when no payload applies; it picks the bind that matches the holder class
     * created in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is SystemViewHolder) holder.bind(item)
        else if (holder is MessageViewHolder) holder.bind(item)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // The audio marker wins even if other payloads are queued with it. An empty list or any
        // other payload goes to super, which performs the full bind.
        if (payloads.contains(PAYLOAD_AUDIO) && holder is MessageViewHolder) {
            holder.updateAudioOnly(getItem(position))
        } else super.onBindViewHolder(holder, position, payloads)
    }

    inner class SystemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.systemText)

        fun bind(msg: UiMessage) {
            // A null text is shown as an empty string.
            text.text = msg.text.orEmpty()
        }
    }

    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val root: ConstraintLayout = view.findViewById(R.id.rowRoot)
        private val bubble: LinearLayout = view.findViewById(R.id.bubble)
        private val operatorName: TextView = view.findViewById(R.id.operatorName)
        private val mediaContainer: FrameLayout = view.findViewById(R.id.mediaContainer)
        internal val mediaThumb: ImageView = view.findViewById(R.id.mediaThumb)
        private val playOverlay: FrameLayout = view.findViewById(R.id.playOverlay)
        private val mediaDuration: TextView = view.findViewById(R.id.mediaDuration)
        private val voiceRow: LinearLayout = view.findViewById(R.id.voiceRow)
        private val voicePlay: ImageView = view.findViewById(R.id.voicePlay)
        private val voiceWave: VoiceWaveformView = view.findViewById(R.id.voiceWave)
        private val voiceDuration: TextView = view.findViewById(R.id.voiceDuration)
        private val fileRow: LinearLayout = view.findViewById(R.id.fileRow)
        private val fileName: TextView = view.findViewById(R.id.fileName)
        private val fileSize: TextView = view.findViewById(R.id.fileSize)
        private val messageText: TextView = view.findViewById(R.id.messageText)
        private val timeText: TextView = view.findViewById(R.id.timeText)
        private val footer: View = view.findViewById(R.id.footer)
        private val statusIcon: ImageView = view.findViewById(R.id.statusIcon)

        fun bind(msg: UiMessage) {
            val out = msg.isOutgoing

            // A recycled holder may still hold the faded-in start values, so reset every transform
            // before binding. A running animation is left alone: it may be the RecyclerView's item
            // animation, and cancelling that from a bind makes RecyclerView throw ("Called attach
            // on a child which is not detached").
            itemView.alpha = 1f
            itemView.translationY = 0f
            itemView.scaleX = 1f
            itemView.scaleY = 1f

            // The layout params are changed in place and set back on the bubble so the new bias
            // and max width take effect.
            val bubbleLp = bubble.layoutParams as ConstraintLayout.LayoutParams
            // A bias of 1 puts outgoing bubbles at the end edge, and 0 puts incoming ones at the
            // start edge.
            bubbleLp.horizontalBias = if (out) 1f else 0f
            bubble.layoutParams = bubbleLp
            bubble.setBackgroundResource(bubbleBg(out, msg.groupPos))

            val sidePad = (16 * density).toInt()
            val vertPad = (3 * density).toInt()
            root.setPaddingRelative(sidePad, vertPad, sidePad, vertPad)
            // The bubble may use at most 78% of the width left after both side paddings. For
            // example, 1080px wide at density 2.75 gives sidePad 44 and (1080 - 88) * 0.78 =
            // 773px.
            bubbleLp.matchConstraintMaxWidth =
                ((itemView.resources.displayMetrics.widthPixels - sidePad * 2) * 0.78f).toInt()
            bubble.layoutParams = bubbleLp

            (footer.layoutParams as LinearLayout.LayoutParams).gravity =
                if (out) Gravity.END else Gravity.START

            // The operator label appears only on incoming messages that stand alone or open a
            // group, not on middle or last bubbles.
            if (!out && (msg.groupPos == UiMessage.GroupPos.SINGLE || msg.groupPos == UiMessage.GroupPos.FIRST)) {
                operatorName.visibility = View.VISIBLE
                operatorName.text = context.getString(R.string.support_admin)
            } else operatorName.visibility = View.GONE

            // Every optional section starts hidden, because a recycled holder may still show
            // sections from its previous message.
            mediaContainer.visibility = View.GONE
            voiceRow.visibility = View.GONE
            fileRow.visibility = View.GONE
            messageText.visibility = View.GONE
            playOverlay.visibility = View.GONE
            mediaDuration.visibility = View.GONE
            bubble.setOnClickListener(null)
            bubble.isClickable = false

            // Any other type shows no attachment section, only text if present.
            when (msg.type) {
                "image", "video" -> bindMedia(msg)
                "voice" -> bindVoice(msg)
                "file" -> bindFile(msg)
            }

            // Text is shown alongside any attachment, so a media message can carry a caption.
            if (!msg.text.isNullOrBlank()) {
                messageText.visibility = View.VISIBLE
                messageText.text = msg.text
            }

            timeText.text = MediaStoreUtils.formatClock(msg.createdAt)
            // Cleared first so that only a FAILED row keeps a retry listener after rebinding.
            statusIcon.setOnClickListener(null)
            if (out) {
                statusIcon.visibility = View.VISIBLE
                when (msg.status) {
                    UiMessage.Status.SENDING -> {
                        statusIcon.setImageResource(R.drawable.ic_clock)
                        tintStatus(R.color.color_chat_meta)
                    }
                    UiMessage.Status.FAILED -> {
                        statusIcon.setImageResource(R.drawable.ic_error)
                        tintStatus(R.color.color_danger)
                        statusIcon.setOnClickListener { onRetry(msg) }
                    }
                    // read is checked before delivered, so a read message shows the read tint even
                    // if delivered is also true.
                    UiMessage.Status.SENT -> when {
                        msg.read -> {
                            statusIcon.setImageResource(R.drawable.ic_done_all)
                            tintStatus(R.color.color_chat_read)
                        }
                        msg.delivered -> {
                            statusIcon.setImageResource(R.drawable.ic_done_all)
                            tintStatus(R.color.color_chat_meta)
                        }
                        else -> {
                            statusIcon.setImageResource(R.drawable.ic_check)
                            tintStatus(R.color.color_chat_meta)
                        }
                    }
                    else -> {}
                }
            } else statusIcon.visibility = View.GONE

            // Runs last so its start values override the transform reset at the top of bind.
            maybeAnimateEnter(msg)
        }

        private fun maybeAnimateEnter(msg: UiMessage) {
            // The id is recorded even when animation is off. A message first bound while
            // animateEnter is false never animates later.
            if (!seen.add(msg.id)) return
            // An outgoing message already SENT on first bind does not animate, while one still
            // SENDING does.
            if (!animateEnter || (msg.isOutgoing && msg.status == UiMessage.Status.SENT)) return

            val out = msg.isOutgoing
            itemView.alpha = 0f
            itemView.translationY = 28f * density
            itemView.scaleX = 0.97f
            itemView.scaleY = 0.97f
            // Pivot at the bottom corner on the bubble's side, so the row grows out of that
            // corner.
            itemView.pivotX = if (out) itemView.width.toFloat() else 0f
            itemView.pivotY = itemView.height.toFloat()
            // Over 240 ms the row fades in, rises 28dp back into place and scales back to full
            // size.
            itemView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(240)
                .setInterpolator(DecelerateInterpolator(1.6f))
                .start()
        }

        private fun tintStatus(colorRes: Int) {
            // Resolves the color resource against the adapter context and tints the status icon
            // with it.
            statusIcon.setColorFilter(ContextCompat.getColor(context, colorRes))
        }

        private fun bindMedia(msg: UiMessage) {
            mediaContainer.visibility = View.VISIBLE
            if (msg.type == "video") {
                playOverlay.visibility = View.VISIBLE
                if (msg.durationMs > 0) {
                    mediaDuration.visibility = View.VISIBLE
                    mediaDuration.text = MediaStoreUtils.formatDuration(msg.durationMs)
                }
            }
            // The thumbnail key is the local URI when there is one, otherwise a server key built
            // from the id; it is stored as a tag on the view.
            val key = msg.localUri ?: "srv:${msg.id}"
            mediaThumb.setTag(R.id.mediaThumb, key)
            // Cleared so a recycled holder does not briefly show the previous message's thumbnail.
            mediaThumb.setImageDrawable(null)
            scope.launch {
                val bmp = MediaCache.loadThumbnail(context, msg)
                // The load is asynchronous. If the holder was rebound meanwhile, the tag no longer
                // equals this key and the bitmap is dropped. A null bitmap leaves the view empty.
                if (mediaThumb.getTag(R.id.mediaThumb) == key && bmp != null) mediaThumb.setImageBitmap(bmp)
            }
            mediaContainer.setOnClickListener { onMediaClick(msg) }
        }

        /**
         * Payload path: rows that are not voice messages ignore the audio refresh.
         */
        fun updateAudioOnly(msg: UiMessage) {
            if (msg.type == "voice") bindVoice(msg)
        }

        private fun bindVoice(msg: UiMessage) {
            voiceRow.visibility = View.VISIBLE
            val key = audioKey(msg)
            // playing means this message is the player's current key even while paused; isPlaying
            // decides between the pause and play icons.
            val playing = audio.playingKey == key
            voicePlay.setImageResource(
                if (playing && audio.isPlaying) R.drawable.ic_sym_pause else R.drawable.ic_sym_play_arrow
            )
            // Seeding from the key hash draws the same waveform shape for a message on every bind.
            voiceWave.setSeed(key.hashCode().toLong())
            // The durationMs check avoids dividing by zero. For example, 15000 ms into 60000 ms
            // gives progress 0.25, and the label shows elapsed time instead of total length.
            if (playing && audio.durationMs > 0) {
                voiceWave.progress = audio.positionMs.toFloat() / audio.durationMs
                voiceDuration.text = MediaStoreUtils.formatDuration(audio.positionMs)
            } else {
                voiceWave.progress = 0f
                voiceDuration.text = MediaStoreUtils.formatDuration(msg.durationMs)
            }
            // Only the active message's waveform accepts seeks.
            voiceWave.seekEnabled = playing
            voiceWave.onSeek = { fraction -> AudioPlayer.seekTo(key, fraction) }
            // Tapping the waveform starts playback only while this message is
            // not the active one; while it is active the waveform seeks instead.
            voiceWave.setOnClickListener { if (!playing) onVoiceClick(msg) }
            // The play button always forwards the tap, whether this row is active or not.
            voicePlay.setOnClickListener { onVoiceClick(msg) }
        }

        private fun bindFile(msg: UiMessage) {
            fileRow.visibility = View.VISIBLE
            // Falls back to "file" when the message has no file name.
            fileName.text = msg.fileName ?: "file"
            fileSize.text = MediaStoreUtils.formatSize(msg.fileSize)
            fileRow.setOnClickListener { onFileClick(msg) }
        }

        /**
         * SINGLE and any unlisted group position use the plain bubble for that side.
         */
        private fun bubbleBg(out: Boolean, groupPos: Int): Int {
            return if (out)
                when (groupPos) {
                    UiMessage.GroupPos.FIRST -> R.drawable.bg_bubble_out_first
                    UiMessage.GroupPos.MID -> R.drawable.bg_bubble_out_mid
                    UiMessage.GroupPos.LAST -> R.drawable.bg_bubble_out_last
                    else -> R.drawable.bg_bubble_out
                }
            else
                when (groupPos) {
                    UiMessage.GroupPos.FIRST -> R.drawable.bg_bubble_in_first
                    UiMessage.GroupPos.MID -> R.drawable.bg_bubble_in_mid
                    UiMessage.GroupPos.LAST -> R.drawable.bg_bubble_in_last
                    else -> R.drawable.bg_bubble_in
                }
        }
    }
}
