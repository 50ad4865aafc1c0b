package com.zenvifen.vpn.ui.tv

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.VpnService
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.ui.update.AppUpdates
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * TV host: shows one [TvScreen] at a time (sign-in, home, locations, settings) with an overlay
 * for [TvModal]s, toasts and the bottom hint bar. Back closes the top modal first, then goes to
 * the screen, and on home or sign-in asks whether to close the app. Views are built in code.
 */
class TvActivity : AppCompatActivity(), FoxDialog.Host, FoxToast.Host {

    val vm: MainViewModel by viewModels()

    var currentScreen: TvScreen? = null
        private set

    private lateinit var root: FrameLayout
    private lateinit var screenLayer: FrameLayout
    private lateinit var modalLayer: FrameLayout
    private lateinit var hintBar: LinearLayout

    /** Open modals, bottom first, each with the view that had focus before it opened. */
    private val modals = ArrayList<Pair<TvModal, View?>>()
    private var lastVpnState: VpnState? = null

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) XrayVpnService.start(this)
            else {
                toast(getString(R.string.vpn_permission_denied), TvToastKind.INFO)
                vm.onVpnServiceDisconnected()
            }
        }

    private val installPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            AppUpdates.onInstallPermissionResult()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Tv.BG) }
        screenLayer = FrameLayout(this)
        modalLayer = FrameLayout(this)
        hintBar = hbox(48)
        root.addView(screenLayer, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(modalLayer, FrameLayout.LayoutParams(MATCH, MATCH))
        // The hint bar sits in the bottom safe area, above the modal scrim.
        root.addView(hintBar, FrameLayout.LayoutParams(WRAP, u(44), Gravity.BOTTOM or Gravity.START).apply {
            leftMargin = u(96); bottomMargin = u(45)
        })
        setContentView(root)
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ -> refreshHints() }
        FoxToast.attach(this)
        onBackPressedDispatcher.addCallback(this) { onTvBack() }
        AppUpdates.bind(this, vm.apiService, installPermissionLauncher)
        observe()
        when {
            !vm.isLoggedIn.value -> show(TvLoginScreen(this))
            reopenSettings -> { reopenSettings = false; showSettings() }
            else -> showHome()
        }
        AppUpdates.checkSilently(this)
    }

    override fun onStart() {
        super.onStart()
        NetMonitor.acquire(this, "tv")
    }

    override fun onStop() {
        NetMonitor.release("tv")
        super.onStop()
    }

    override fun onDestroy() {
        currentScreen?.detach()
        AppUpdates.unbind(this)
        FoxToast.detach(this)
        super.onDestroy()
    }

    private fun observe() {
        lifecycleScope.launch { vm.startRequests.collect { requestVpnPermission() } }
        lifecycleScope.launch { vm.vpnState.collect { onVpnState(it) } }
        // Signing out (from settings) returns to the sign-in screen.
        lifecycleScope.launch {
            vm.isLoggedIn.drop(1).collect { loggedIn ->
                if (!loggedIn && currentScreen !is TvLoginScreen) {
                    while (modals.isNotEmpty()) closeModal()
                    show(TvLoginScreen(this@TvActivity))
                }
            }
        }
        lifecycleScope.launch {
            AppUpdates.state.collect {
                (currentScreen as? TvHomeScreen)?.onUpdateState()
                (currentScreen as? TvSettingsScreen)?.onUpdateState()
            }
        }
    }

    private fun onVpnState(state: VpnState) {
        val previous = lastVpnState
        lastVpnState = state
        if (previous == null) return
        if (state is VpnState.Connected && previous !is VpnState.Connected) {
            val name = connectedName()
            toast(
                if (name != null) getString(R.string.tv_toast_connected, name)
                else getString(R.string.tv_toast_connected_plain),
                TvToastKind.OK,
            )
        }
        if (state is VpnState.Disconnected) {
            XrayVpnService.stop(this)
            if (previous is VpnState.Connected) toast(getString(R.string.tv_toast_disconnected), TvToastKind.OFF)
        }
    }

    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermissionLauncher.launch(intent) else XrayVpnService.start(this)
    }

    // ---- Screens ----------------------------------------------------------

    private fun show(screen: TvScreen, focus: String? = null) {
        currentScreen?.detach()
        screenLayer.removeAllViews()
        currentScreen = screen
        screenLayer.addView(screen.view, FrameLayout.LayoutParams(MATCH, MATCH))
        screen.attach()
        screen.requestInitialFocus(focus)
        refreshHints()
    }

    /** [focus] "loc" or "set" puts focus on the location or settings pill. */
    fun showHome(focus: String? = null) = show(TvHomeScreen(this), focus)

    fun showLocations() = show(TvLocationsScreen(this))

    fun showSettings() = show(TvSettingsScreen(this))

    /** The settings screen reopens when the activity is recreated (language change). */
    fun rememberSettings() {
        reopenSettings = true
    }

    // ---- Modals -----------------------------------------------------------

    fun showDialog(spec: TvDialogSpec): TvDialog = TvDialog(this, spec).also { openModal(it) }

    fun openModal(m: TvModal) {
        // Focus stays inside the top modal: the layer below is blocked.
        block(modals.lastOrNull()?.first?.view ?: screenLayer, true)
        modals.add(m to root.findFocus())
        modalLayer.addView(m.view, FrameLayout.LayoutParams(MATCH, MATCH))
        m.requestInitialFocus()
        if (!m.view.hasFocus()) {
            // Nothing to focus in it (no buttons): the modal itself takes focus, so OK does not
            // reach the screen behind it.
            m.view.isFocusable = true
            m.view.requestFocus()
        }
        refreshHints()
    }

    /** Closes [m], by default the top modal; does nothing when [m] is not open. */
    fun closeModal(m: TvModal? = modals.lastOrNull()?.first) {
        val i = modals.indexOfFirst { it.first === m }
        if (i < 0) return
        val (modal, focusBefore) = modals.removeAt(i)
        modalLayer.removeView(modal.view)
        if (i == modals.size) {
            val below = modals.lastOrNull()?.first
            block(below?.view ?: screenLayer, false)
            if (focusBefore == null || !focusBefore.isAttachedToWindow || !focusBefore.requestFocus()) {
                below?.requestInitialFocus() ?: currentScreen?.requestInitialFocus(null)
            }
        }
        modal.onClosed()
        refreshHints()
    }

    private fun block(v: View, on: Boolean) {
        (v as? ViewGroup)?.descendantFocusability =
            if (on) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_BEFORE_DESCENDANTS
    }

    /** The dialog closes first (unless [TvDialogButton.keepOpen]), then the action runs. */
    fun onDialogButton(d: TvDialog, b: TvDialogButton) {
        if (!b.keepOpen) closeModal(d)
        b.action?.invoke()
    }

    private fun onTvBack() {
        val top = modals.lastOrNull()?.first
        if (top != null) {
            if (top.onBack()) closeModal(top)
            return
        }
        if (currentScreen?.onBack() == true) return
        val on = vm.vpnState.value is VpnState.Connected
        showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_power,
            title = getString(R.string.tv_exit_title),
            body = getString(if (on) R.string.tv_exit_text_on else R.string.tv_exit_text_off),
            buttons = listOf(
                TvDialogButton(getString(R.string.tv_exit_stay), TvButtonKind.SECONDARY),
                TvDialogButton(getString(R.string.tv_exit_close), TvButtonKind.LIGHT) { finish() },
            ),
        ))
    }

    // ---- Overlay: hints and toasts ------------------------------------------

    /** The hint bar shows the top modal's hints, else the screen's for the focused view. */
    fun refreshHints() {
        val hints = modals.lastOrNull()?.first?.hints() ?: currentScreen?.hints(root.findFocus()) ?: emptyList()
        TvToast.renderHints(hintBar, hints)
    }

    fun toast(text: CharSequence, kind: TvToastKind) = TvToast.show(root, text, kind)

    override fun showFoxToast(text: CharSequence) = toast(text, TvToastKind.INFO)

    override fun showFoxDialog(request: FoxDialog.Request) {
        val buttons = listOfNotNull(
            request.secondaryText?.let { TvDialogButton(it, TvButtonKind.SECONDARY, action = request.secondaryAction) },
            TvDialogButton(
                request.primaryText ?: getString(R.string.tv_ok),
                if (request.primaryDanger) TvButtonKind.DANGER else TvButtonKind.LIGHT,
                action = request.primaryAction,
            ),
        )
        showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_info,
            title = request.title,
            body = request.message,
            buttons = buttons,
            focus = buttons.lastIndex,
            cancelable = request.cancelable,
            onDismiss = request.onDismiss,
        ))
    }

    // ---- Values the screens show --------------------------------------------

    /** Name of the location in use: the picked one, or the one Auto chose. */
    fun connectedName(): String? {
        val sel = vm.selectedServer.value
        val server = if (sel == null || ServerFormat.isAuto(sel)) vm.autoSelectedServer.value else sel
        return server?.let { ServerFormat.displayName(it) }
    }

    fun formatSize(bytes: Long): String = Formatter.formatShortFileSize(this, bytes)

    // ---- Update -------------------------------------------------------------

    /** Offers the available update; "update" downloads and installs it with a progress dialog. */
    fun openUpdateDialog() {
        val info = AppUpdates.available ?: return
        showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_system_update,
            title = getString(R.string.tv_update_title, info.versionName),
            body = getString(R.string.tv_update_text),
            buttons = listOf(
                TvDialogButton(getString(R.string.tv_update_later), TvButtonKind.SECONDARY),
                TvDialogButton(getString(R.string.tv_update_go), TvButtonKind.LIGHT) { startUpdate() },
            ),
            focus = 1,
            bullets = info.changelog.orEmpty(),
        ))
    }

    private fun startUpdate() {
        val d = showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_download,
            title = getString(R.string.tv_updating_title),
            body = getString(R.string.tv_updating_text),
            buttons = emptyList(),
            progress = true,
            cancelable = false,
        ))
        AppUpdates.start()
        lifecycleScope.launch {
            // Downloading and installing fill the bar; any other state (done, failed, waiting for
            // the install permission) closes the dialog.
            AppUpdates.state.takeWhile { modals.any { it.first === d } }.collect { s ->
                when (s) {
                    is AppUpdates.State.Downloading ->
                        d.setProgress(s.percent?.div(100f), getString(R.string.tv_updating_progress, s.percent ?: 0))
                    is AppUpdates.State.Installing -> d.setProgress(1f, getString(R.string.tv_updating_install))
                    else -> closeModal(d)
                }
            }
        }
    }

    companion object {
        /** Set by [rememberSettings]; read once by the next onCreate. */
        private var reopenSettings = false

        /** A TV by its UI mode (from the service, or the configuration it reports) or by leanback. */
        fun isTv(context: Context): Boolean =
            (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION ||
                (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}
