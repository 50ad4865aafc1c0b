/*
 * Runs the support chat screen: it renders the view model's message stream in a RecyclerView,
 * sends text, picked files, camera photos and voice notes, and opens or plays received media. Each
 * incoming list goes through decorate, which inserts day separator rows and stamps same-sender
 * group positions before it reaches the adapter. autoScroll is shared by the scroll listener, the
 * send paths and the list observer, and decides whether a new list scrolls to the end. Voice
 * recording is a touch state machine on the mic button, kept in the record* fields and driven by
 * vm.recording. A layout listener keeps the column narrow on wide screens.
 */
package com.zenvifen.vpn.ui

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.FragmentSupportBinding
import com.zenvifen.vpn.support.MediaCache
import com.zenvifen.vpn.support.UiMessage
import com.zenvifen.vpn.support.audioKey
import com.zenvifen.vpn.ui.sheets.AttachSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AudioPlayer
import com.zenvifen.vpn.utils.applyImeInsets
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performHeavyClick
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.SupportViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.TimeZone

/**
 * Support chat screen: message list with date separators and same-sender grouping,
 * attachments, and hold-to-record voice messages with slide-to-cancel / slide-up lock.
 */
class SupportFragment : Fragment(R.layout.fragment_support), AttachSheet.Host {

    /**
     * Scoped to this fragment, so message, unread, recording and toast state survive view
     * recreation while the view is rebuilt.
     */
    internal val vm: SupportViewModel by viewModels()
    /**
     * Non-null only between onViewCreated and onDestroyView; code that can run after the view is
     * gone, such as RecordTicker and onResume, reads it through a null check.
     */
    internal var binding: FragmentSupportBinding? = null
    /**
     * Created in setupRecycler, which onViewCreated calls before observe, so the collectors and
     * scroll listener always find it initialised.
     */
    internal lateinit var adapter: SupportAdapter

    /**
     * True while the user is at or near the newest message; new lists then smooth-scroll to the
     * end. Scrolling up clears it, and every send path sets it back.
     */
    internal var autoScroll = true
    // Pending camera-output uri to survive process death.
    private var pendingCameraUri: Uri? = null

    /**
     * Last shown state of the scroll-down button, so updateScrollFab animates only on a real
     * change.
     */
    private var fabShown = false
    internal var enterAnimEnabled = false
    /**
     * Wall-clock time when vm.recording turned true; RecordTicker subtracts it to show the elapsed
     * time.
     */
    internal var recordStart = 0L
    private var recordDotAnim: Animator? = null
    /**
     * Set once the finger slides up past the lock threshold; after that ACTION_UP no longer ends
     * the recording, and only the send and cancel buttons do.
     */
    private var recordLocked = false
    /**
     * Whether the current drag is past the cancel threshold; on release it chooses cancelRecording
     * over stopRecordingAndSend.
     */
    private var recordWillCancel = false
    /**
     * Raw screen coordinates of ACTION_DOWN; later moves are measured against them.
     */
    private var recordDownX = 0f
    private var recordDownY = 0f
    /**
     * Main-looper handler for the ticker, so the time label is updated on the UI thread.
     */
    internal val recordHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only a reference to this fragment. It reschedules itself every 100 ms until the
     * handler callbacks are removed.
     */
    internal val recordTicker = RecordTicker(this)

    // Activity Result launchers:
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // A null uri means the picker was dismissed, so nothing is sent.
                vm.sendAttachment(uri, "image")
                autoScroll = true
            }
        }

    /**
     * Same flow as pickImage, with "video" as the kind.
     */
    private val pickVideo =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                vm.sendAttachment(uri, "video")
                autoScroll = true
            }
        }

    private val pickFile =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // A null kind is passed for generic files; the view model decides how to treat
                // them.
                vm.sendAttachment(uri, null)
                autoScroll = true
            }
        }

    /**
     * TakePicture writes into the uri given at launch and only reports success, so the output uri
     * comes from pendingCameraUri, which may have been restored after process death.
     */
    private val takePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                pendingCameraUri?.let { vm.sendAttachment(it, "image"); autoScroll = true }
            }
        }

    /**
     * A grant does not start recording; the user has to press the mic again, because the press
     * that asked for permission did nothing else.
     */
    private val requestMic =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) toast(getString(R.string.support_perm_mic))
        }

    /**
     * Unlike the mic, a camera grant goes straight on to the capture the user asked for.
     */
    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
            else toast(getString(R.string.support_perm_camera))
        }

    /**
     * The Activity Result launchers above are registered during construction, which the API
     * requires before the fragment reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore the pending camera uri saved before the capture result arrived.
        pendingCameraUri = savedInstanceState?.getString(KEY_CAM_URI)?.let { it.toUri() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only when a capture is pending, so onCreate reads back null otherwise.
        pendingCameraUri?.let { outState.putString(KEY_CAM_URI, it.toString()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentSupportBinding.bind(view).also { binding = it }

        // The callback passed to the IME insets helper jumps to the last item, so the newest
        // message stays visible above the input bar.
        b.topBar.applySystemBarInsets(true)
        b.inputBar.applyImeInsets(false) {
            val count = b.messagesList.adapter?.itemCount ?: 0
            if (count > 0) b.messagesList.scrollToPosition(count - 1)
        }

        // On wide screens keep the chat column centred at content_max_width.
        limitColumnWidth(view, b)

        // Order matters: setupRecycler creates the adapter that setupInput's listeners and
        // observe's collectors use.
        setupRecycler(b)
        setupInput(b)
        observe(b)
    }

    // RecyclerView

    private fun setupRecycler(b: FragmentSupportBinding) {
        // The callbacks handle a media tap, a non-media attachment tap, a voice play or pause tap,
        // and a retry of a failed send by message id.
        adapter = SupportAdapter(
            viewLifecycleOwner.lifecycleScope,
            requireContext(),
            { openMediaViewer(it) },
            { toggleVoice(it) },
            { openAttachment(it) },
            { vm.retry(it.id) },
        )
        // stackFromEnd keeps a short conversation anchored to the bottom, next to the input bar.
        val lm = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        b.messagesList.apply {
            layoutManager = lm
            adapter = this@SupportFragment.adapter
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            // Track whether user is parked at the bottom so new messages don't auto-scroll
            // when they're reading older history; show the down-arrow FAB otherwise.
            addOnScrollListener(ScrollTracker(lm, this@SupportFragment, b))
        }
        b.scrollDownFab.setOnClickListener { btn ->
            btn.performLightClick()
            val count = adapter.itemCount
            if (count != 0) {
                autoScroll = true
                val lastVisible = lm.findLastVisibleItemPosition()
                // For example, 200 items with position 100 visible gives a gap of 100, so the list
                // jumps; a gap of 30 scrolls smoothly.
                if (count - lastVisible > 40) {
                    // Far away — jump instantly instead of a long smooth scroll.
                    b.messagesList.scrollToPosition(count - 1)
                } else {
                    b.messagesList.smoothScrollToPosition(count - 1)
                }
                // Reaching the bottom by button also clears unread, the same as scrolling there.
                if (vm.unread.value > 0) vm.markRead()
            }
        }
    }

    internal fun updateScrollFab(b: FragmentSupportBinding) {
        val shouldShow = !autoScroll && adapter.itemCount > 0
        // Skips the animation when the state is unchanged, so repeated scroll events do not
        // restart it.
        if (shouldShow == fabShown) return
        fabShown = shouldShow
        val fab = b.scrollDownFab
        // Cancelling first stops an unfinished hide from running its end action and hiding the
        // button again after it was shown.
        fab.animate().cancel()
        if (shouldShow) {
            fab.isVisible = true
            fab.alpha = 0f
            fab.scaleX = 0.7f
            fab.scaleY = 0.7f
            fab.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(170)
                .setInterpolator(OvershootInterpolator(1.4f))
                .start()
        } else {
            // Visibility is switched off only in the end action, so the fade-out stays visible
            // while it runs.
            fab.animate().alpha(0f).scaleX(0.7f).scaleY(0.7f)
                .setDuration(120)
                .withEndAction { fab.isVisible = false }
                .start()
        }
    }

    // Compose bar

    private fun setupInput(b: FragmentSupportBinding) {
        b.messageInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty and keeps the mic shown, which matches the
                // trim done when sending.
                morphSendMic(b, !s.isNullOrBlank())
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })

        b.sendButton.setOnClickListener {
            // The text is trimmed before sending, so blank input is never sent and the field is
            // cleared only after a send.
            val text = b.messageInput.text?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) {
                vm.sendText(text)
                b.messageInput.setText("")
                autoScroll = true
            }
        }

        b.attachButton.setOnClickListener { showAttachSheet() }

        // Mic: hold -> record, slide left -> cancel, slide up -> lock.
        val density = resources.displayMetrics.density
        // The thresholds are in dp converted to pixels; at density 2.0, lock needs 160 px of
        // upward drag and cancel needs 220 px to the left.
        val lockThreshold = density * 80f
        val cancelThreshold = density * 110f

        // Returning true for ACTION_DOWN claims the gesture, so the MOVE, UP and CANCEL events for
        // this finger come to this listener.
        b.micButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Without the permission, this press only launches the request; vm.recording
                    // stays false, so the MOVE and UP branches do nothing.
                    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        requestMic.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        recordDownX = event.rawX
                        recordDownY = event.rawY
                        recordWillCancel = false
                        recordLocked = false
                        // startRecording can return false; the haptic feedback, hint and lock pill
                        // appear only when it returns true.
                        if (vm.startRecording()) {
                            v.performHeavyClick(); v.performClick()
                            updateRecordHint(b, cancel = false)
                            showLockPill(b)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // After locking, moves are ignored, so the hint and pill stay where the locked
                    // UI put them.
                    if (vm.recording.value && !recordLocked) {
                        val dx = event.rawX - recordDownX
                        val dy = event.rawY - recordDownY
                        // The hint follows the finger at half speed and only leftwards, clamped at
                        // the cancel distance; a 100 px drag moves it 50 px.
                        b.recordingHint.translationX = (dx / 2f).coerceIn(-cancelThreshold, 0f)
                        // The pill rises by dy divided by 2.5 and at most 22 dp, as a hint of the
                        // slide-up lock.
                        b.recordLockPill.translationY = (dy / 2.5f).coerceIn(-22f * density, 0f)
                        // The lock is checked before cancel, so a diagonal drag past both
                        // thresholds locks instead of arming cancel.
                        if (dy < -lockThreshold) {
                            recordLocked = true
                            v.performHeavyClick()
                            enterLockedUi(b)
                        } else {
                            val willCancel = dx < -cancelThreshold
                            // The hint and haptic feedback change only when crossing the
                            // threshold, not on every move event.
                            if (willCancel != recordWillCancel) {
                                recordWillCancel = willCancel
                                if (willCancel) v.performLightClick()
                                updateRecordHint(b, willCancel)
                            }
                        }
                    }
                    true
                }
                // ACTION_CANCEL, for example when a parent takes the gesture, always discards the
                // recording and never sends a partial one.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Locked state owns buttons
                    if (!recordLocked && vm.recording.value) {
                        if (recordWillCancel || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                            vm.cancelRecording()
                        } else {
                            vm.stopRecordingAndSend()
                            autoScroll = true
                        }
                    }
                    true
                }
                else -> false
            }
        }

        // Locked-mode confirm buttons
        b.recordSend.setOnClickListener { v ->
            v.performLightClick()
            // The recording checks guard against taps that arrive after the recording already
            // ended through the view model.
            if (vm.recording.value) {
                vm.stopRecordingAndSend()
                autoScroll = true
            }
        }
        b.recordCancel.setOnClickListener { v ->
            v.performLightClick()
            if (vm.recording.value) vm.cancelRecording()
        }
    }

    /** Morphs the trailing slot between the send and mic buttons. */
    private fun morphSendMic(b: FragmentSupportBinding, showSend: Boolean) {
        // showSend picks which of the two buttons ends up visible; the other shrinks away.
        val show = if (showSend) b.sendButton else b.micButton
        val hide = if (showSend) b.micButton else b.sendButton
        // The target state is already reached, so no animation is restarted.
        if (show.isVisible && !hide.isVisible) return
        show.animate().cancel(); hide.animate().cancel()
        // Starting values are set only for a hidden button, so a button caught halfway through a
        // hide grows from its current scale.
        if (!show.isVisible) {
            show.isVisible = true
            show.scaleX = 0.4f; show.scaleY = 0.4f; show.alpha = 0f
        }
        show.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).start()
        // The hidden button's scale and alpha are restored to 1 after it is hidden, so it starts
        // from a known state next time.
        hide.animate().scaleX(0.4f).scaleY(0.4f).alpha(0f).setDuration(150).withEndAction {
            hide.isVisible = false
            hide.scaleX = 1f; hide.scaleY = 1f; hide.alpha = 1f
        }.start()
    }

    // Recording hint text
    private fun updateRecordHint(b: FragmentSupportBinding, cancel: Boolean) {
        // The cancel state uses the release text in the danger colour; the default uses the slide
        // text in the muted colour.
        b.recordingHint.setText(
            if (cancel) R.string.support_release_to_cancel else R.string.support_slide_to_cancel
        )
        b.recordingHint.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (cancel) R.color.color_danger else R.color.color_muted,
            )
        )
    }

    /**
     * Switches the recording bar to hands-free mode: the waveform and explicit cancel and send
     * buttons replace the slide hint, and the compose row is dimmed.
     */
    private fun enterLockedUi(b: FragmentSupportBinding) {
        hideLockPill(b)
        b.recordingHint.isVisible = false
        b.recordWave.isVisible = true
        b.recordCancel.isVisible = true
        b.recordSend.isVisible = true
        listOf(b.recordCancel, b.recordSend).forEach { v ->
            v.alpha = 0f; v.scaleX = 0.6f; v.scaleY = 0.6f
            v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(180).setInterpolator(OvershootInterpolator(1.5f)).start()
        }
        b.composeRow.alpha = 0.35f
    }

    /**
     * The pill rises 12 dp into place while it fades in.
     */
    private fun showLockPill(b: FragmentSupportBinding) {
        val pill = b.recordLockPill
        pill.animate().cancel()
        pill.isVisible = true
        pill.alpha = 0f
        pill.translationY = 12f * resources.displayMetrics.density
        pill.animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    /**
     * Translation is reset only after the fade, so the pill does not jump while it disappears.
     */
    private fun hideLockPill(b: FragmentSupportBinding) {
        val pill = b.recordLockPill
        pill.animate().cancel()
        pill.animate().alpha(0f).setDuration(120).withEndAction {
            pill.isVisible = false
            pill.translationY = 0f
        }.start()
    }

    /**
     * Any earlier pulse is cancelled first, so repeated recording starts never leave two animators
     * on the dot.
     */
    internal fun startDotPulse(b: FragmentSupportBinding) {
        recordDotAnim?.cancel()
        recordDotAnim = ObjectAnimator.ofFloat(b.recordDot, View.ALPHA, 1f, 0.25f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            // The dot pulses from alpha 1 to 0.25 and back forever; only stopDotPulse ends it.
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * Alpha is restored to 1 because the animation can be cancelled partway through a fade.
     */
    internal fun stopDotPulse(b: FragmentSupportBinding) {
        recordDotAnim?.cancel()
        recordDotAnim = null
        b.recordDot.alpha = 1f
    }

    /**
     * Returns all touch state and recording widgets to their pre-recording defaults, so the next
     * press starts clean whichever path ended the last one.
     */
    internal fun resetRecordUi(b: FragmentSupportBinding) {
        recordLocked = false
        recordWillCancel = false
        b.recordingHint.isVisible = true
        b.recordingHint.translationX = 0f
        b.recordWave.isVisible = false
        b.recordWave.clear()
        b.recordCancel.isVisible = false
        b.recordSend.isVisible = false
        b.recordDot.scaleX = 1f; b.recordDot.scaleY = 1f
        hideLockPill(b)
        updateRecordHint(b, cancel = false)
    }

    // observers
    private fun observe(b: FragmentSupportBinding) {
        // Every collector uses the view lifecycle scope, so collection stops in onDestroyView
        // before binding is cleared. Each helper collector is built once per view.
        viewLifecycleOwner.lifecycleScope.launch {
            vm.messages.collect(MessagesCollector(b, this@SupportFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            vm.unread.collect(UnreadBadgeCollector(this@SupportFragment, b))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The player state is forwarded to the adapter on every change.
            AudioPlayer.state.collect(AudioStateCollector(this@SupportFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Recording state comes from the view model, so the bar shows and hides the same way
            // whether recording ended by touch, button, onPause or the view model.
            vm.recording.collect(RecordingCollector(b, this@SupportFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            vm.toast.collect(ToastCollector(this@SupportFragment))
        }
    }

    // Date separators

    internal fun decorate(input: List<UiMessage>): List<UiMessage> {
        // An empty list is returned unchanged and gets no separators.
        if (input.isEmpty()) return input
        // Days are counted in the device's default time zone, so separators follow the user's
        // local midnight.
        val zone = TimeZone.getDefault()
        // Today's day index is taken once per pass, so every label in one list uses the same
        // reference.
        val today = zone.localDay(System.currentTimeMillis())
        val withSep = ArrayList<UiMessage>(input.size + 8)
        // The sentinel matches no real day, so the first message always gets a separator.
        var lastDay = Long.MIN_VALUE
        for (m in input) {
            // Each message is compared only with the previous one; input is assumed to be in time
            // order, and a message out of order adds an extra separator.
            val day = zone.localDay(m.createdAt)
            if (day != lastDay) {
                // The separator id is -2,000,000,000 minus the day index, giving one stable id per
                // local day across updates; day 19000 gives -2,000,019,000.
                withSep.add(
                    UiMessage(
                        -2_000_000_000L - day, "system", "date",
                        dateLabel(day, today, m.createdAt),
                        null, null, 0L, 0, null, false,
                        m.createdAt, false, true,
                    )
                )
                lastDay = day
            }
            withSep.add(m)
        }
        // Second pass: stamp group positions on contiguous same-sender runs (separators break groups).
        val out = ArrayList<UiMessage>(withSep.size)
        // The second pass needs neighbours on both sides, so it runs over the list that already
        // has separators.
        for (i in withSep.indices) {
            val cur = withSep[i]
            // System rows are copied as they are and get no group position.
            if (cur.isSystem) { out.add(cur); continue }
            val prev = withSep.getOrNull(i - 1)
            val next = withSep.getOrNull(i + 1)
            // A message joins its neighbour only if it comes from the same side and is less than
            // GROUP_GAP_MS apart. For example, outgoing messages at 10:00, 10:02 and 10:04 form
            // one group, and one at 10:10 starts a new one.
            val joinsPrev = prev != null && !prev.isSystem && prev.isOutgoing == cur.isOutgoing &&
                cur.createdAt - prev.createdAt < GROUP_GAP_MS
            val joinsNext = next != null && !next.isSystem && next.isOutgoing == cur.isOutgoing &&
                next.createdAt - cur.createdAt < GROUP_GAP_MS
            // 0 is a standalone message, 1 starts a group, 2 is in the middle and 3 ends it; the
            // 10:00, 10:02 and 10:04 run above gets 1, 2 and 3.
            val gp = when {
                joinsPrev && joinsNext -> UiMessage.GroupPos.MID
                joinsPrev -> UiMessage.GroupPos.LAST
                joinsNext -> UiMessage.GroupPos.FIRST
                else -> UiMessage.GroupPos.SINGLE
            }
            // Unchanged messages keep the same instance and are copied only when their position
            // changes.
            out.add(if (gp == cur.groupPos) cur else cur.copy(groupPos = gp))
        }
        return out
    }

    /**
     * day and today are indices from localDay. A difference of 0 gives "today", a difference of 1
     * gives "yesterday", and anything else is formatted from ref.
     */
    private fun dateLabel(day: Long, today: Long, ref: Long): String = when (day) {
        today -> getString(R.string.support_today)
        today - 1 -> getString(R.string.support_yesterday)
        else -> {
            val cal = java.util.Calendar.getInstance()
            val year = cal.get(java.util.Calendar.YEAR)
            cal.timeInMillis = ref
            // The year is shown only for dates in another calendar year, judged in the default
            // Calendar zone.
            val pattern = if (cal.get(java.util.Calendar.YEAR) == year) "d MMMM" else "d MMMM yyyy"
            java.text.SimpleDateFormat(pattern, Locale.getDefault()).format(java.util.Date(ref))
        }
    }

    // Attach sheet
    private fun showAttachSheet() {
        // Don't stack a second sheet if one is already showing.
        if (childFragmentManager.findFragmentByTag("attach_sheet") == null)
            // The tag check only finds a sheet that is already attached, so this guards against a
            // second sheet on a repeated tap.
            AttachSheet().show(childFragmentManager, "attach_sheet")
    }

    /**
     * Called by the attach sheet with the chosen kind; the camera path asks for permission only
     * when it is missing.
     */
    override fun onAttachPicked(kind: AttachSheet.Kind) {
        when (kind) {
            AttachSheet.Kind.PHOTO -> pickImage.launch("image/*")
            AttachSheet.Kind.VIDEO -> pickVideo.launch("video/*")
            AttachSheet.Kind.CAMERA -> {
                if (hasPermission(Manifest.permission.CAMERA)) launchCamera()
                else requestCamera.launch(Manifest.permission.CAMERA)
            }
            AttachSheet.Kind.FILE -> pickFile.launch("*/*")
        }
    }

    /**
     * Prepares a fresh cache file and a content uri for it, then starts the capture; any failure
     * during setup shows the open-failed toast.
     */
    private fun launchCamera() {
        try {
            // Cache-dir staging for the full-res output, the FileProvider grants temp access.
            val dir = java.io.File(requireContext().cacheDir, "support_outgoing").apply { mkdirs() }
            // The millisecond timestamp gives each capture its own file name within the staging
            // directory.
            val tmp = java.io.File(dir, "cam_${System.currentTimeMillis()}.jpg")
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for the app.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                tmp,
            )
            // Stored before launch so the result callback, and any saved instance state, can find
            // the output uri.
            pendingCameraUri = uri
            takePhoto.launch(uri)
        } catch (_: Exception) {
            toast(getString(R.string.support_open_failed))
        }
    }

    // Open attachments
    internal fun openMediaViewer(msg: UiMessage) {
        // Runs in a coroutine because resolving the file can suspend while MediaCache fetches it.
        viewLifecycleOwner.lifecycleScope.launch {
            // A resolution error is treated like a missing file and falls back to the external
            // viewer path.
            val file = try { resolveLocalFile(msg) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            if (file == null || !file.exists()) {
                openAttachment(msg); return@launch
            }
            // The resolve step can suspend, so the fragment may be detached or its state saved by
            // now; showing a dialog then would throw.
            if (!isAdded || childFragmentManager.isStateSaved) return@launch
            val author = getString(if (msg.isOutgoing) R.string.viewer_you else R.string.support_admin)
            // The time uses the device's 12-hour or 24-hour setting.
            val time = DateFormat.getTimeFormat(requireContext()).format(java.util.Date(msg.createdAt))
            MediaViewerDialog.newInstance(
                file.absolutePath,
                msg.type,
                "$author · $time",
            ).show(childFragmentManager, TAG_MEDIA_VIEWER)
        }
    }

    /**
     * Hands the attachment to another app through a chooser, with a read grant on the uri.
     */
    internal fun openAttachment(msg: UiMessage) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // No viewable uri gives the open-failed toast and no intent is started.
                val target = resolveViewableUri(msg) ?: run {
                    toast(getString(R.string.support_open_failed)); return@launch
                }
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(target, safeMimeType(msg))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The catch covers a failure to start an activity as well as resolution errors,
                // and both show the same toast.
                startActivity(Intent.createChooser(intent, null))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                toast(getString(R.string.support_open_failed))
            }
        }
    }

    /**
     * Play or pause is keyed by audioKey(msg), which the adapter's playback state also uses to
     * match the row.
     */
    internal fun toggleVoice(msg: UiMessage) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A null file or a resolution error shows the open-failed toast and plays nothing.
            val file = (try { resolveLocalFile(msg) } catch (e: CancellationException) { throw e } catch (_: Exception) { null })
                ?: run { toast(getString(R.string.support_open_failed)); return@launch }
            AudioPlayer.toggle(requireContext(), audioKey(msg), file)
        }
    }

    /**
     * A local file uri is used directly; any other local scheme falls through to the server copy.
     * A message without a server id and without a file uri gives null.
     */
    private suspend fun resolveLocalFile(msg: UiMessage): java.io.File? {
        msg.localUri?.toUri()?.let { local ->
            if (local.scheme == "file") return local.path?.let { java.io.File(it) }
        }
        // ensureFile is keyed by message id and file name and may suspend while it fetches.
        return if (msg.hasServerId) MediaCache.ensureFile(requireContext(), msg.id, msg.fileName) else null
    }

    /**
     * A content uri is passed on as it is. A file uri is wrapped through FileProvider, because
     * another app needs a content uri with a grant. Otherwise the server copy is used.
     */
    private suspend fun resolveViewableUri(msg: UiMessage): Uri? {
        msg.localUri?.toUri()?.let { local ->
            when (local.scheme) {
                "content" -> return local
                "file" -> return local.path?.let { java.io.File(it) }?.let {
                    FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", it)
                }
            }
        }
        // Messages not yet on the server can be opened only from their local uri.
        if (!msg.hasServerId) return null
        val cached = MediaCache.ensureFile(requireContext(), msg.id, msg.fileName)
        return FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", cached)
    }

    // APK payloads are never handed to ACTION_VIEW with their real type; they go out as
    // octet-stream instead. Unknown or malformed types fall back to "*/*".
    private fun safeMimeType(msg: UiMessage): String {
        val raw = msg.mimeType?.lowercase(Locale.ROOT)
            ?.takeIf { it.contains('/') }
        // Also block by file extension, the declared type may not say it is an APK.
        val name = msg.fileName?.lowercase(Locale.ROOT).orEmpty()
        // For example, "image/png" named "x.apk" becomes octet-stream, and "image/png" named
        // "x.png" is kept.
        val bad = raw?.contains("android.package-archive") == true ||
            name.endsWith(".apk") || name.endsWith(".apks") || name.endsWith(".xapk")
        return if (bad) "application/octet-stream" else raw ?: "*/*"
    }

    /**
     * Checks the current grant state on each call, so a permission revoked in settings is noticed
     * on the next press.
     */
    private fun hasPermission(perm: String) =
        ContextCompat.checkSelfPermission(requireContext(), perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Uses requireContext, so it must be called while the fragment is attached.
     */
    internal fun toast(s: String) = FoxToast.show(requireContext(), s)

    /**
     * Tells the view model the screen is visible, then applies any draft queued by other code.
     */
    override fun onResume() {
        super.onResume()
        vm.onScreenResumed()
        pendingDraft?.let { draft ->
            pendingDraft = null
            // The draft is cleared before it is applied, so it is used at most once; the cursor
            // goes to its end and the input takes focus.
            binding?.messageInput?.apply {
                setText(draft)
                setSelection(draft.length)
                requestFocus()
            }
        }
    }

    /**
     * Leaving the screen cancels an active recording without sending it and stops any voice
     * playback.
     */
    override fun onPause() {
        super.onPause()
        // The view model is told first that the screen is paused, then any recording is cancelled.
        vm.onScreenPaused(); if (vm.recording.value) vm.cancelRecording()
        AudioPlayer.stop()
    }

    /**
     * Keeps the chat column at most content_max_width wide: on every width change the
     * message list padding and the margins of the top bar children and floating controls
     * are widened by half of the extra width. With more than one top bar child, the first
     * one keeps its end margin and the last one keeps its start margin.
     */
    private fun limitColumnWidth(root: View, b: FragmentSupportBinding) {
        // A zero or negative width turns the limit off, and no listener is added.
        val maxW = resources.getDimensionPixelSize(R.dimen.content_max_width)
        if (maxW <= 0) return

        // The top bar children are captured once, so views added to the bar later are not
        // adjusted.
        val top = buildList { for (i in 0 until b.topBar.childCount) add(b.topBar.getChildAt(i)) }
        val inputRow = b.composeRow
        val fab = b.scrollDownFab
        val recordPill = b.recordLockPill
        // These views get the extra margin together, so the header, input, recording bar and
        // floating controls line up with the list column.
        val floats = buildList {
            addAll(top)
            add(inputRow); add(b.recordingBar); add(fab); add(recordPill)
        }

        // Base margins from the layout, so repeated passes don't accumulate.
        val baseMargins = floats.associateWith { v ->
            val mp = v.layoutParams as ViewGroup.MarginLayoutParams
            Pair(mp.marginStart, mp.marginEnd)
        }
        // The list's own padding is captured once as its base, for the same reason as the margins.
        val baseStart = b.messagesList.paddingStart
        val baseEnd = b.messagesList.paddingEnd

        fun listener(
            v: View, left: Int, newTop: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
        ) {
            // Only width matters; height-only changes such as the keyboard opening return early.
            val nw = right - left
            val ow = oldRight - oldLeft
            if (nw == ow) return
            // Half of the excess goes to each side. For example, maxW 600 and width 1000 give 200
            // px per side, and a width at or below 600 gives 0, which restores the base values.
            val delta = ((nw - maxW) / 2).coerceAtLeast(0)
            // Apply after the current layout pass.
            root.post {
                b.messagesList.setPaddingRelative(
                    baseStart + delta, b.messagesList.paddingTop,
                    baseEnd + delta, b.messagesList.paddingBottom,
                )
                floats.forEach { fv ->
                    val (bs, be) = baseMargins.getValue(fv)
                    val lp = fv.layoutParams as ViewGroup.MarginLayoutParams
                    // With two or more header children, the outer edges stay at their base margins
                    // and the extra width goes inside. With a single child, both margins grow.
                    val isLastHeader = fv == top.lastOrNull() && top.size > 1
                    val isFirstHeader = fv == top.firstOrNull() && top.size > 1
                    // Assigning layoutParams again is what requests a new layout with the changed
                    // margins.
                    lp.marginStart = bs + if (isLastHeader) 0 else delta
                    lp.marginEnd = be + if (isFirstHeader) 0 else delta
                    fv.layoutParams = lp
                }
            }
        }
        // The listener stays for the root view's lifetime; the first layout counts as a width
        // change from 0, so the limit is applied on the first pass.
        root.addOnLayoutChangeListener(::listener)
    }

    /**
     * Stops the ticker and dot pulse before the binding is cleared, so no callback touches views
     * that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        enterAnimEnabled = false
        recordHandler.removeCallbacks(recordTicker)
        recordDotAnim?.cancel(); recordDotAnim = null
        // Cleared last, after everything that could still read it has been stopped.
        binding = null
    }

    /**
     * Companion values are shared by every instance; pendingDraft in particular is global state
     * that outlives any single fragment.
     */
    companion object {
        private const val TAG_MEDIA_VIEWER = "media_viewer"
        private const val KEY_CAM_URI = "support_camera_uri"
        /** Consecutive messages within this gap join one visual group. */
        private const val GROUP_GAP_MS = 5 * 60_000L

        /**
         * Adds the zone offset at that instant, then divides by a day's milliseconds. For example,
         * with a +3 h offset, 22:00 UTC falls on the next local day. Offsets are taken per
         * instant, so daylight-saving changes are handled.
         */
        private fun TimeZone.localDay(ms: Long): Long = (ms + getOffset(ms)) / 86_400_000L

        /** Text to prefill the message input with on the next [onResume]; consumed once. */
        var pendingDraft: String? = null
    }
}
