package com.zenvifen.vpn.ui.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.ui.UpdateBadgeState
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.ApkInstaller
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide update controller. A singleton so the download, verify →
 * permission → install chain is not tied to a single Activity instance.
 *
 * [state] drives every surface (settings row hint, sheet content) so they
 * never drift out of sync.
 */
object AppUpdates {

    sealed class State {
        object Idle : State()
        object Checking : State()
        data class UpToDate(val currentName: String) : State()
        data class Available(val info: ApiService.UpdateInfo) : State()
        data class Downloading(val info: ApiService.UpdateInfo, val percent: Int?) : State()
        /** APK downloaded — handing off to the installer now. */
        data class Installing(val info: ApiService.UpdateInfo) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Most recent available update (null when current). */
    var available: ApiService.UpdateInfo? = null
        private set

    /** Whether the soft prompt has already been shown in this process. */
    var softPromptShown: Boolean = false

    private var activity: AppCompatActivity? = null
    private var api: ApiService? = null
    private var permissionLauncher: ActivityResultLauncher<Intent>? = null
    private var downloadJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main keeps state and UI
     * calls on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun bind(
        activity: AppCompatActivity,
        api: ApiService,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        this.activity = activity
        this.api = api
        this.permissionLauncher = launcher
    }

    fun unbind(activity: AppCompatActivity) {
        // Identity check, so an old Activity's late unbind after a new one has bound leaves the
        // new references in place.
        if (this.activity === activity) {
            this.activity = null
            this.permissionLauncher = null
            // The failure callback captures the Activity it was set from; clearing it keeps it
            // from outliving that Activity.
            ApkInstaller.onFailure = null
        }
    }

    /**
     * A finishing or destroyed Activity cannot host dialogs.
     */
    private fun liveActivity(): AppCompatActivity? =
        activity?.takeUnless { it.isFinishing || it.isDestroyed }

    // region Versions

    /** versionCode + display name as installed. */
    fun installedVersion(context: Context): Pair<Int, String> = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Keeps only the low 32 bits of longVersionCode; every comparison in this object uses this
        // Int.
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
        code to (info.versionName ?: "")
    } catch (e: Exception) {
        // A failed lookup reports code 0, so any positive release versionCode counts as newer.
        0 to ""
    }

    /**
     * Whether the available update is blocking: the installed version is below
     * the release's minimum and the release is newer. Never on the bridge.
     */
    fun isForced(context: Context): Boolean {
        if (Store.isBridge) return false
        val u = available ?: return false
        val installed = installedVersion(context).first
        // Both must hold. Installed 40, min 42, release 41: forced. With installed 42 the minimum
        // is met, so it is not forced.
        return u.minVersionCode > installed && u.versionCode > installed
    }

    // endregion
    // region Check

    /** Silent launch probe — only surfaces a badge/prompt if a newer release exists. */
    fun checkSilently(context: Context) {
        if (!Store.selfUpdates) return
        val svc = api ?: return
        scope.launch {
            val update = svc.checkUpdate() ?: return@launch
            if (isNewer(context, update)) publish(update)
        }
    }

    private fun isNewer(context: Context, update: ApiService.UpdateInfo): Boolean {
        // On the bridge the release is for the target package: it counts while that
        // package isn't installed — but a reply that names nothing is noise, not an update.
        if (Store.isBridge) return update.versionCode > 0 && !Store.isInstalled(context, targetPackage(context))
        return update.versionCode > installedVersion(context).first
    }

    /** Package the update installs: the app package on the bridge, otherwise this one. */
    fun targetPackage(context: Context): String {
        if (Store.isBridge) return "com.zenvifen.vpn.app"
        return context.packageName
    }

    /** Foreground (Settings) check — reports "up to date"/errors, then publishes. */
    fun checkInteractive(context: Context) {
        if (!Store.selfUpdates) return
        val svc = api ?: return
        // A running download or install keeps its state; a check must not replace it with
        // Checking.
        if (_state.value is State.Downloading || _state.value is State.Installing) return
        _state.value = State.Checking
        scope.launch {
            val update = svc.checkUpdate()
            // The installed name is read here so UpToDate shows the installed version.
            val (_, name) = installedVersion(context)
            when {
                update == null -> {
                    _state.value = State.Idle
                    FoxToast.show(context, R.string.update_check_failed)
                }
                isNewer(context, update) -> publish(update)
                else -> {
                    // Clears a release from an earlier check that is no longer newer.
                    available = null
                    UpdateBadgeState.set(false)
                    _state.value = State.UpToDate(name)
                }
            }
        }
    }

    private fun publish(update: ApiService.UpdateInfo) {
        available = update
        UpdateBadgeState.set(true)
        // Downloading/Installing keep precedence — a background probe
        // landing mid-install just updates `available` so the post-install
        // return state points at the right release.
        if (_state.value !is State.Downloading && _state.value !is State.Installing) {
            _state.value = State.Available(update)
        }
    }

    // endregion
    // region Download

    /** The sheet closed — cancel any running download and fall back to the
     * available or idle state. */
    fun onSheetClosed() {
        downloadJob?.cancel()
        downloadJob = null
        // Falls back to the known release so the sheet can offer it again.
        _state.value = available?.let { State.Available(it) } ?: State.Idle
    }

    fun start() {
        val update = available ?: return
        val act = activity ?: return
        // Asks for the install permission before downloading, so a refusal costs no download.
        if (!canInstallPackages(act)) {
            awaitingPermission = update
            askInstallPermission(act)
            return
        }
        download(act, update)
    }

    /** Called from the Activity's ActivityResultLauncher once the settings
     * page returns — re-checks the permission live rather than trusting a
     * cached boolean. */
    fun onInstallPermissionResult() {
        val act = activity ?: return
        val update = awaitingPermission
        val apk = apkAwaitingInstall
        // Both pending values are cleared before the permission check, so a later result never
        // repeats this request.
        awaitingPermission = null
        apkAwaitingInstall = null
        if (!canInstallPackages(act)) {
            FoxToast.show(act, R.string.update_install_permission_denied)
            onSheetClosed()
            return
        }
        when {
            // A retained APK has already passed verification, so it is installed without
            // downloading again.
            apk != null && update != null -> scope.launch { launchInstall(act, update, apk) }
            update != null -> download(act, update)
        }
    }

    private var awaitingPermission: ApiService.UpdateInfo? = null
    private var apkAwaitingInstall: File? = null

    private fun askInstallPermission(act: AppCompatActivity) {
        FoxDialog.with(act)
            .title(R.string.update_unknown_sources_title)
            .message(R.string.update_unknown_sources_message)
            .primary(R.string.update_open_settings) {
                try {
                    permissionLauncher?.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${act.packageName}"),
                        )
                    )
                } catch (e: Exception) {
                    FoxToast.show(act, R.string.update_install_failed)
                }
            }
            .secondary(R.string.st_cancel) {
                // Cancel drops the pending request so a later permission result does nothing.
                awaitingPermission = null
                apkAwaitingInstall = null
                onSheetClosed()
            }
            .show()
    }

    private fun download(act: AppCompatActivity, update: ApiService.UpdateInfo) {
        val svc = api ?: return
        _state.value = State.Downloading(update, null)
        // Fixed path: each download overwrites the previous file.
        val dest = File(act.cacheDir, "updates/zenvifen-update.apk")
        // Only one download may write to the shared file at a time.
        downloadJob?.cancel()
        downloadJob = scope.launch {
            try {
                svc.downloadApk(update.downloadUrl, dest) { pct ->
                    // The state may already have moved on — never clobber
                    // that with a stale progress tick.
                    scope.launch {
                        if (_state.value is State.Downloading) {
                            _state.value = State.Downloading(update, pct)
                        }
                    }
                }
                // Installing is shown while verification runs.
                _state.value = State.Installing(update)
                val current = liveActivity()
                if (current == null) {
                    // No live Activity to verify and install from right now —
                    // fall back to the available state.
                    _state.value = State.Available(update)
                    return@launch
                }
                // Runs inside downloadJob, so onSheetClosed's cancel also stops verification.
                verifyAndInstall(current, update, dest)
            } catch (_: CancellationException) {
                // Cancelled on purpose; whoever cancelled has reset _state.
            } catch (e: Exception) {
                // Resets state to Available or Idle before the error is shown.
                onSheetClosed()
                // If the Activity went away mid-download, there's no live
                // surface to show this on — a toast against applicationContext
                // still reaches the user instead of failing silently.
                val surface = liveActivity() ?: act.applicationContext
                FoxToast.show(surface, R.string.update_download_failed)
            }
        }
    }

    /** Integrity checks (incl. signer match) + handoff to the installer. */
    private suspend fun verifyAndInstall(act: AppCompatActivity, update: ApiService.UpdateInfo, apk: File) {
        // Integrity + freshness, read off the APK itself. Two independent checks:
        //  - SIGNER match: the APK must be for the target package and carry every
        //    signer of the installed app — a tampered/swapped download is dropped.
        //  - versionCode vs installed (not on the bridge): a same-or-older APK is refused.
        if (!isOurApk(act, apk)) {
            available = null
            UpdateBadgeState.set(false)
            _state.value = State.Idle
            // The rejected file is removed so it is never offered again.
            runCatching { apk.delete() }
            FoxDialog.with(act)
                .title(R.string.update_install_failed)
                .message(R.string.update_verify_failed)
                .primary(R.string.btn_got_it)
                .show()
            return
        }
        // On the bridge the APK is another package, so this app's versionCode says nothing; null
        // skips the check.
        val apkVersion = if (Store.isBridge) null else apkVersionCode(act, apk)
        val installed = installedVersion(act).first
        // Installed 57 with an APK at 57 is refused; only 58 or higher proceeds.
        if (apkVersion != null && apkVersion <= installed) {
            // An update needs a HIGHER versionCode — refuse a no-op install.
            available = null
            UpdateBadgeState.set(false)
            _state.value = State.Idle
            runCatching { apk.delete() }
            FoxDialog.with(act)
                .title(R.string.update_available_title)
                .message(R.string.update_version_mismatch)
                .primary(R.string.btn_got_it)
                .show()
            return
        }

        if (!canInstallPackages(act)) {
            awaitingPermission = update
            // The verified APK is kept so the permission result can install it directly.
            apkAwaitingInstall = apk
            askInstallPermission(act)
            return
        }
        launchInstall(act, update, apk)
    }

    private suspend fun launchInstall(act: AppCompatActivity, update: ApiService.UpdateInfo, apk: File) {
        _state.value = State.Installing(update)
        // When ApkInstaller reports a failed install, offer a manual install
        // through the system installer; `blocked` picks the message.
        ApkInstaller.onFailure = { blocked ->
            act.runOnUiThread {
                // Uses whichever Activity is live when the failure arrives, not the one the
                // install started from.
                liveActivity()?.let { live ->
                    FoxDialog.with(live)
                        .title(R.string.update_install_failed)
                        .message(
                            if (blocked) R.string.update_install_blocked
                            else R.string.update_install_retry
                        )
                        .primary(R.string.update_install_manually) { installViaIntent(live, apk) }
                        .secondary(R.string.st_cancel)
                        .show()
                }
            }
        }
        val installedViaService = ApkInstaller.install(act, apk, targetPackage(act))
        // When the installer service does not take the APK, the system installer is opened
        // instead.
        if (!installedViaService) installViaIntent(act, apk)
        // The install has been handed off — park on `available` rather than
        // holding Installing indefinitely.
        _state.value = State.Available(update)
    }

    private fun installViaIntent(context: Context, apk: File) {
        try {
            // The authority must match the one the FileProvider is registered under, or this
            // throws.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            FoxToast.show(context, R.string.update_install_failed)
        }
    }

    // endregion
    // region Integrity

    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /** The APK must be for the target package, and its signer history must
     * contain every signer the installed app currently ships with. On API 28+
     * the history is the signing-certificate lineage, so a rotated key still
     * matches; pre-28 the plain signature sets are compared. */
    private fun isOurApk(context: Context, apk: File): Boolean = runCatching {
        val pm = context.packageManager
        // Null when the file does not parse as an APK.
        val archive = pm.getPackageArchiveInfo(apk.path, signingFlags()) ?: return false
        // The package name is checked first; a valid signer on the wrong package still fails.
        if (archive.packageName != targetPackage(context)) return false
        val installed = pm.getPackageInfo(context.packageName, signingFlags())
        val installedSigners = currentSigners(installed)
        // An empty installed set would make containsAll pass for any APK, so it is refused
        // outright.
        if (installedSigners.isEmpty()) return false
        val apkSigners = signerHistory(archive)
        // Every installed signer must appear in the APK's history. Installed {O}, APK rotated to N
        // with lineage {O, N}: passes. APK signed only by X: fails.
        apkSigners.containsAll(installedSigners)
    }.getOrDefault(false)

    /** Signers the app CURRENTLY ships with. */
    private fun currentSigners(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return (sigs ?: emptyArray()).map { digest(it) }.toSet()
    }

    /** On API 28+ the full certificate LINEAGE (every key the app has used,
     * across rotations); pre-28 the plain signature set. */
    private fun signerHistory(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            val si = info.signingInfo ?: return emptySet()
            // With several signers Android keeps no rotation lineage, so the current signer set is
            // used as the history.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            info.signatures
        }
        return (sigs ?: emptyArray()).map { digest(it) }.toSet()
    }

    /**
     * Lowercase hex of SHA-256, 64 characters, so signer sets compare as plain strings.
     */
    private fun digest(signature: Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * versionCode needs no extra flags.
     */
    private fun apkVersionCode(context: Context, apk: File): Long? {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return null
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Before API 26 unknown sources is a global setting rather than a per-app permission, so
     * nothing is requested here.
     */
    private fun canInstallPackages(context: Context): Boolean = if (Build.VERSION.SDK_INT >= 26) {
        context.packageManager.canRequestPackageInstalls()
    } else {
        true
    }

    // endregion
}
