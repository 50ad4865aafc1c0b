package com.zenvifen.vpn.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.databinding.ActivityMainBinding
import com.zenvifen.vpn.demo.Demo
import com.zenvifen.vpn.migration.Handoff
import com.zenvifen.vpn.support.SupportRepository
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.ui.payment.PaymentFlow
import com.zenvifen.vpn.ui.payment.PaymentResultSheet
import com.zenvifen.vpn.ui.sheets.DeviceSlotsSheet
import com.zenvifen.vpn.ui.sheets.EndedSheet
import com.zenvifen.vpn.ui.sheets.UpdateSheet
import com.zenvifen.vpn.ui.tv.TvActivity
import com.zenvifen.vpn.ui.update.AppUpdates
import com.zenvifen.vpn.ui.update.ForcedUpdateDialog
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    internal val viewModel: MainViewModel by viewModels()
    private var onTopLevelScreen: Boolean = true
    private var imeVisible: Boolean = false
    internal var subscriptionWasActive: Boolean? = null
    internal var endedPending: Boolean = false
    private var migrationPromptShown: Boolean? = null
    private var legacyPromptShown: Boolean = false
    internal lateinit var tabBar: TabBarController

    /**
     * Launchers are created as property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                startVpnService()
            } else {
                FoxToast.show(this, R.string.vpn_permission_denied)
                // Permission denied or dialog cancelled: the view model is told the service is
                // disconnected so its state doesn't stay in connecting.
                viewModel.onVpnServiceDisconnected()
            }
        }

    private val installPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { AppUpdates.onInstallPermissionResult() }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // На TV открываем TvActivity, передавая ей extras исходного intent.
        if (TvActivity.isTv(this)) {
            // Extras are copied so TvActivity receives the same launch data. finish() plus return
            // stops phone UI setup entirely.
            val tv = Intent(this, TvActivity::class.java)
            intent?.extras?.let { tv.putExtras(it) }
            tv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(tv)
            finish()
            return
        }

        // Runs only on first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null) Handoff.importIfNeeded(this)

        if (savedInstanceState == null) Demo.onLaunch(this, intent)

        // На телефонах только портрет; на больших экранах (≥600 dp) разрешаем поворот.
        requestedOrientation =
            if (isLargeDisplay()) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivityMainBinding.inflate(layoutInflater)
        FoxToast.attach(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(binding.root)
        applyEdgeToEdgeInsets()

        // Плавающий bottom nav скрывается, когда экранная клавиатура поднимается
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val nowVisible = insets.isVisible(WindowInsetsCompat.Type.ime()) &&
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0
            if (nowVisible != imeVisible) {
                imeVisible = nowVisible
                updateBottomNavVisibility()
            }
            // Insets are returned unconsumed, so views below still receive them.
            insets
        }

        setupNavigation(savedInstanceState)
        observeLogin()
        observeUnreadBadge()
        observePendingUpdate()
        observeSubscriptionEnd()
        setupPayments()
        handlePaymentReturn(intent)
        observeVpnState()

        // Android 13+: при первом создании активити запрашиваем POST_NOTIFICATIONS,
        // если разрешение ещё не выдано.
        if (savedInstanceState == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun applyEdgeToEdgeInsets() {
        binding.navHostFragment.applySystemBarInsets(
            horizontal = true,
        )
        binding.tabBar.root.applySystemBarInsets(
            bottom = true,
            horizontal = true,
        )
    }

    private fun setupPayments() {
        PaymentFlow.init(this, viewModel.apiService)
        PaymentFlow.onSucceeded = { viewModel.refreshAccount(true) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PaymentFlow.state.collect { s ->
                    when (s) {
                        is PaymentFlow.State.Succeeded,
                        is PaymentFlow.State.Failed -> PaymentResultSheet.show(supportFragmentManager)
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Returning from a browser payment → kick an immediate status check
     * and surface the sheet if still Waiting.
     */
    private fun handlePaymentReturn(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "zenvifen" && data.host == "payment") {
            PaymentFlow.checkNow()
            // checkNow() runs first. Succeeded and Failed are shown by the collector in
            // setupPayments, so only the still-Waiting case needs the sheet here.
            if (PaymentFlow.state.value is PaymentFlow.State.Waiting) {
                PaymentResultSheet.show(supportFragmentManager)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePaymentReturn(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-checks payment status on every resume, covering returns from a browser without the
        // deep link.
        PaymentFlow.checkNow()
        offerLegacyRemoval()
    }

    /**
     * Предлагает удалить старое приложение. Вызывается при каждом возобновлении
     * и после входа. Показывается не чаще одного раза за жизнь активити.
     */
    private fun offerLegacyRemoval() {
        // This runs before the login check, so bridge builds get the migration prompt even while
        // logged out.
        if (Store.isBridge) {
            offerMigration()
        }
        if (legacyPromptShown || !viewModel.isLoggedIn.value) return
        // Skips this app's own package. Outside bridge builds the list includes
        // "com.zenvifen.vpn", which could be the running app.
        val legacy = getLegacyPackages().firstOrNull { it != packageName && Store.isInstalled(this, it) } ?: return
        // The flag is set before the delayed post. If the post bails out at its guard, the prompt
        // is not retried in this activity instance.
        legacyPromptShown = true
        val migrated = getSharedPreferences("zenvifen_prefs", MODE_PRIVATE)
            .getBoolean("migrated_from_old", false)
        // Дать основному UI отрисоваться, затем предложить удаление.
        binding.root.postDelayed({
            // The activity may be finishing, or its state saved, by the time the delay ends.
            // Showing UI then is skipped.
            if (isFinishing || supportFragmentManager.isStateSaved) return@postDelayed
            FoxDialog.with(this)
                .title(R.string.legacy_app_title)
                .message(if (migrated) R.string.legacy_app_message_migrated else R.string.legacy_app_message)
                .primary(R.string.legacy_app_remove) {
                    try {
                        // Throws if no activity handles ACTION_DELETE for the package.
                        startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$legacy")))
                    } catch (e: Exception) {
                        FoxToast.show(this, R.string.legacy_app_remove_failed)
                    }
                }
                .secondary(R.string.update_later)
                .show()
        }, 800)
    }

    /**
     * Предлагает перейти с bridge-сборки на целевой пакет: открыть его, если он
     * уже установлен, или установить, если доступно обновление. Повторно
     * показывается только при смене состояния установки цели.
     */
    private fun offerMigration() {
        val pkg = AppUpdates.targetPackage(this)
        val ready = Store.isInstalled(this, pkg)
        // migrationPromptShown starts as null, so the first check always passes. After that, the
        // prompt shows again only when the target's installed state flips.
        if (migrationPromptShown == ready) return
        // With the target not installed and no update available there is nothing to offer. The
        // flag stays unset, so a later call can still show the prompt.
        if (!ready && AppUpdates.available == null) return
        migrationPromptShown = ready
        binding.root.postDelayed({
            if (isFinishing || supportFragmentManager.isStateSaved) return@postDelayed
            val dialog = FoxDialog.with(this)
            if (ready) {
                dialog.title(R.string.migration_ready_title)
                    .message(R.string.migration_ready_message)
                    .primary(R.string.migration_open) {
                        // If the target has no launch intent, the button does nothing.
                        packageManager.getLaunchIntentForPackage(pkg)?.let { startActivity(it) }
                    }
            } else {
                dialog.title(R.string.migration_title)
                    .message(R.string.migration_message)
                    .primary(R.string.migration_install) {
                        // Открываем лист обновления и запускаем загрузку.
                        if (supportFragmentManager.findFragmentByTag("update_sheet") == null)
                            // The tag check avoids stacking a second update sheet.
                            UpdateSheet.newInstance().show(supportFragmentManager, "update_sheet")
                        AppUpdates.start()
                    }
            }
            dialog.secondary(R.string.update_later).show()
        }, 600)
    }

    /**
     * Открыть вкладку Поддержка. Если [draft] не null, он сохраняется как
     * ожидающий черновик (SupportFragment.pendingDraft).
     */
    fun openSupport(draft: String? = null) {
        // The draft is stored before navigating, so the support screen can pick it up when it
        // appears.
        if (draft != null) SupportFragment.pendingDraft = draft
        tabBar.navigateTo(R.id.navigation_support)
    }

    private fun setupNavigation(savedInstanceState: Bundle?) {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // Вошедшие пользователи стартуют на home.
        if (savedInstanceState == null && viewModel.apiService.isLoggedIn()) {
            val graph = navController.navInflater.inflate(R.navigation.mobile_navigation)
            graph.setStartDestination(R.id.navigation_home)
            navController.graph = graph
        } else if (viewModel.apiService.isLoggedIn()) {
            // При пересоздании граф уже восстановлен Navigation'ом —
            // патчим только start destination.
            runCatching { navController.graph.setStartDestination(R.id.navigation_home) }
        }

        // TabBarController держит плавающий bottom nav в синхроне с текущим
        // назначением. На экранах входа tab bar скрыт.
        tabBar = TabBarController(binding.tabBar, navController)
        val loginDestinations = setOf(R.id.navigation_login, R.id.navigation_qr_login)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            onTopLevelScreen = destination.id !in loginDestinations
            updateBottomNavVisibility()
        }
    }

    /**
     * React to `isLoggedIn` flips by moving to home or login and updating the
     * nav-graph's start destination.
     */
    private fun observeLogin() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.isLoggedIn.collect { loggedIn ->
                    // Just logged in → offer removal of a legacy app, if any.
                    if (loggedIn) offerLegacyRemoval()
                    val navController = (supportFragmentManager
                        .findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                        .navController
                    val currentId = navController.currentDestination?.id
                    val onLoginScreen = currentId == R.id.navigation_login ||
                        currentId == R.id.navigation_qr_login
                    val targetId = if (loggedIn) R.id.navigation_home else R.id.navigation_login
                    // Если уже на нужной стороне, просто патчим start destination.
                    // Already on the right side when logged in and not on a login screen, or
                    // logged out and on one. Then only the start destination is patched and no
                    // navigation happens. For example, with loggedIn = true on home, onLoginScreen
                    // = false, so both sides are true.
                    if (loggedIn == !onLoginScreen) {
                        // runCatching absorbs the exception thrown when the controller has no
                        // graph yet.
                        runCatching { navController.graph.setStartDestination(targetId) }
                        return@collect
                    }
                    navController.graph.setStartDestination(targetId)
                    // Popping up to the graph root, inclusive, clears the back stack, so Back
                    // cannot return to the other side of the login boundary.
                    navController.navigate(
                        targetId,
                        null,
                        NavOptions.Builder()
                            .setPopUpTo(R.id.mobile_navigation, true)
                            .build(),
                    )
                }
            }
        }
    }

    fun openSettingsTab() {
        tabBar.navigateTo(R.id.navigation_settings)
    }

    /**
     * Плавающий пилл нижней панели видим вне экранов входа и пока
     * экранная клавиатура закрыта.
     */
    private fun updateBottomNavVisibility() {
        binding.tabBar.root.visibility = if (onTopLevelScreen && !imeVisible) View.VISIBLE else View.GONE
    }

    /** Бейдж непрочитанных на вкладке Поддержка. */
    private fun observeUnreadBadge() {
        val repo = SupportRepository.get(this)
        // Начальное значение берём из кеша.
        repo.refreshUnreadFromCache()
        lifecycleScope.launch {
            // Collected without repeatOnLifecycle, so the badge keeps updating while stopped until
            // lifecycleScope is cancelled on destroy.
            repo.unread.collect { count ->
                tabBar.setUnreadCount(count)
            }
        }
    }

    /** Показывает лист об окончании подписки, когда активная подписка закончилась. */
    private fun observeSubscriptionEnd() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine re-evaluates on either change, so an end noticed while connected is
                // shown once the VPN becomes Disconnected or Error.
                combine(viewModel.account, viewModel.vpnState) { acc, vpn -> acc to vpn }
                    .collect { (acc, vpn) ->
                        // Учитываем только аккаунты с информацией о днях подписки.
                        if (acc != null && AccountFormat.hasDaysInfo(acc)) {
                            val active = acc.isSubscriptionActive
                            // Only a true → false transition marks the end. The initial null means
                            // the first observed account never triggers the sheet, even if it is
                            // already inactive.
                            if (subscriptionWasActive == true && !active) endedPending = true
                            subscriptionWasActive = active
                        }
                        // Лист показываем, только когда VPN не подключён.
                        val vpnIdle = vpn is VpnState.Disconnected || vpn is VpnState.Error
                        if (endedPending && vpnIdle &&
                            supportFragmentManager.findFragmentByTag("ended_sheet") == null
                        ) {
                            // Cleared before showing, so a later emission doesn't reopen the
                            // sheet. The tag check above covers an instance that is already
                            // showing.
                            endedPending = false
                            EndedSheet().show(supportFragmentManager, "ended_sheet")
                        }
                    }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        NetMonitor.acquire(this, "ui")
    }

    override fun onStop() {
        // Released before super.onStop(), mirroring the acquire in onStart under the same "ui"
        // tag.
        NetMonitor.release("ui")
        super.onStop()
    }

    private fun observePendingUpdate() {
        AppUpdates.bind(this, viewModel.apiService, installPermissionLauncher)
        lifecycleScope.launch {
            UpdateBadgeState.hasPendingUpdate.collect { pending ->
                tabBar.setUpdatePending(pending)
                // В bridge-сборке вместо обновления предлагаем миграцию.
                if (pending && Store.isBridge) offerMigration()
                // Принудительное обновление — полноэкранный диалог.
                else if (pending && AppUpdates.isForced(this@MainActivity)) ForcedUpdateDialog.show(supportFragmentManager)
                else if (pending) offerSoftUpdate()
            }
        }
        // Сразу проверяем наличие обновления.
        AppUpdates.checkSilently(this)
    }

    /** Однократное мягкое предложение обновления, пока пользователь на главном экране. */
    private fun offerSoftUpdate() {
        if (AppUpdates.softPromptShown) return
        if (AppUpdates.available == null) return
        val navHost = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        if (navHost.navController.currentDestination?.id != R.id.navigation_home) return
        // The flag lives on AppUpdates, not the activity, so recreating the activity does not show
        // the soft prompt again.
        AppUpdates.softPromptShown = true
        binding.root.postDelayed({
            // Showing a DialogFragment after onSaveInstanceState throws IllegalStateException.
            if (supportFragmentManager.isStateSaved) return@postDelayed
            if (supportFragmentManager.findFragmentByTag("update_sheet") != null) return@postDelayed
            UpdateSheet.newInstance(true)
                .show(supportFragmentManager, "update_sheet")
        }, 600L)
    }

    /**
     * Внешний вход в секцию «Обновления» в настройках. Ставим pendingOpenUpdate
     * и переключаем вкладку.
     */
    fun openUpdateInSettings() {
        // The flag is set before navigating, so a SettingsFragment created by the navigation finds
        // it.
        SettingsFragment.pendingOpenUpdate = true
        tabBar.navigateTo(R.id.navigation_settings)
        // Если SettingsFragment уже показан, применяем сразу.
        val navHost = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        (navHost.childFragmentManager.primaryNavigationFragment as? SettingsFragment)
            ?.consumePendingUpdate()
    }

    private fun observeVpnState() {
        // Запросы на подключение → запрос разрешения VPN.
        lifecycleScope.launch {
            // Also collected for the whole activity lifetime, not just while started.
            viewModel.startRequests.collect {
                requestVpnPermission()
            }
        }
        // Open the slot-picker sheet once per event, with a
        // "sheet already showing" guard so a second emission can't stack two.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.openDeviceSlots.collect {
                    if (supportFragmentManager.findFragmentByTag("device_slots_sheet") == null &&
                        !supportFragmentManager.isStateSaved
                    ) DeviceSlotsSheet().show(supportFragmentManager, "device_slots_sheet")
                }
            }
        }
        // После отключения останавливаем сервис.
        lifecycleScope.launch {
            viewModel.vpnState
                .drop(1)
                .collect { state ->
                    if (state is VpnState.Disconnected) stopVpnService()
                }
        }
    }

    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            // VPN permission's already granted — connect immediately.
            startVpnService()
        }
    }

    private fun startVpnService() {
        XrayVpnService.start(this)
    }

    private fun stopVpnService() {
        XrayVpnService.stop(this)
    }

    override fun onDestroy() {
        // Clears the success callback, which captures this activity's view model, so it isn't
        // invoked after destroy.
        PaymentFlow.onSucceeded = null
        AppUpdates.unbind(this)
        FoxToast.detach(this)
        super.onDestroy()
    }

    private companion object {
        const val MAX_FONT_SCALE = 1.5f

        const val LEGACY_PACKAGE = "com.zenvifen.vpn.debug"

        /** Пакеты старого приложения, которые предлагаем удалить. */
        fun getLegacyPackages(): List<String> = if (Store.isBridge) listOf(LEGACY_PACKAGE)
        else listOf(LEGACY_PACKAGE, "com.zenvifen.vpn")
    }

    /** Ограничиваем масштаб шрифта системы до [MAX_FONT_SCALE]. */
    override fun attachBaseContext(newBase: Context) {
        val cfg = newBase.resources.configuration
        // For example, a system scale of 2.0 is replaced by 1.5, while 1.3 passes through
        // unchanged.
        if (cfg.fontScale > MAX_FONT_SCALE) {
            val capped = Configuration(cfg).apply { fontScale = MAX_FONT_SCALE }
            super.attachBaseContext(newBase.createConfigurationContext(capped))
        } else super.attachBaseContext(newBase)
    }

    private fun isLargeDisplay(): Boolean {
        val wPx: Int; val hPx: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Uses the maximum window bounds, so multi-window size doesn't change the orientation
            // decision.
            val b = windowManager.maximumWindowMetrics.bounds
            wPx = b.width(); hPx = b.height()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(dm)
            wPx = dm.widthPixels; hPx = dm.heightPixels
        }
        // For example, 1080×2400 px at density 2.75 gives 392.7 dp, so the screen is locked to
        // portrait. 1600×2560 at density 2.0 gives 800 dp, so rotation is allowed.
        val smallestDp = minOf(wPx, hPx) / resources.displayMetrics.density
        // 600 dp smallest width.
        return smallestDp >= 600f
    }
}
