/*
 * Builds the TV settings tab, with a rail of section rows on the left and a panel on the right
 * that is rebuilt for whichever section is open. Focus landing on a rail row calls open, but only
 * once ready is set. open clears the panel, runs one build method that fills panelBody and records
 * panelFirst, then calls renderItems. renderItems redraws every rail row from the current state
 * and points the selected row's right focus at panelFirst. attach subscribes to the account,
 * exclusion and pending-update flows, and each emission redraws the rail. onDetached removes the
 * focus listener, cancels app loading, saves the section and applies exclusions.
 */
package com.zenvifen.vpn.ui.tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.ui.UpdateBadgeState
import com.zenvifen.vpn.ui.exceptions.InstalledApps
import com.zenvifen.vpn.ui.update.AppUpdates
import com.zenvifen.vpn.utils.AccountFormat

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Вкладка «Настройки»: слева список разделов, справа панель выбранного раздела,
 * цепочка фокуса «список → панель → действие».
 */
class TvSettingsScreen(host: TvActivity) : TvScreen(host) {

    /**
     * Rail rows are created by iterating entries, so the declaration order here is the on-screen
     * order of the list.
     */
    enum class Section(@DrawableRes val icon: Int, @StringRes val title: Int) {
        AUTO(R.drawable.ic_sym_autorenew, R.string.tv_st_auto),
        EXCL(R.drawable.ic_sym_alt_route, R.string.tv_st_excl),
        DNS(R.drawable.ic_sym_dns, R.string.tv_st_dns),
        LANG(R.drawable.ic_sym_translate, R.string.tv_st_lang),
        UPDATE(R.drawable.ic_sym_system_update, R.string.tv_st_update),
        SUPPORT(R.drawable.ic_sym_support_agent, R.string.tv_st_support),
        ACCOUNT(R.drawable.ic_sym_account_circle, R.string.tv_st_account),
    }

    /** Помнит последний открытый раздел между открытиями экрана. */
    companion object { var lastSection = Section.AUTO }

    /**
     * The same object as host, kept under the TvActivity type and used as the Context for every
     * view built here.
     */
    private val ctx: TvActivity = host
    override val view: View
    /**
     * Insertion order follows Section.entries, so items.values.first() is the AUTO row.
     */
    private val items = LinkedHashMap<Section, Item>()
    private val panelTitle: TextView =
        tvText(host, "", 44, Tv.Font.SORA_600, Tv.TEXT, -0.02f, 1.1f, false, false)
    private val panelDesc: TextView =
        tvText(host, "", 26, Tv.Font.INST_400, Tv.TEXT_3, 0f, 1.45f, false, false)
    private val panelScroll: TvScrollView = TvScrollView(host)
    private val panelBody: LinearLayout = vbox(host)
    private val panelFade: View = View(host)
    private val panel: LinearLayout

    /**
     * Starts from the companion's lastSection, so a freshly created screen, for example after a
     * language switch, reopens the section that was last open.
     */
    private var section: Section = lastSection
    /**
     * The view that right-arrow or OK on the selected rail row moves to. It is null when the open
     * panel has nothing focusable, such as support, or update with no available version.
     */
    private var panelFirst: View? = null
    private var autoSwitch: TvSwitch? = null
    /**
     * The coroutine loading installed apps. It is cancelled on every open and on detach, so a late
     * emission cannot add rows to another section's panel.
     */
    private var appsJob: Job? = null
    /**
     * Maps a package name to its row and switch. fill uses it to skip packages already shown, and
     * bindApp uses it to find a row by package.
     */
    private val appRows = LinkedHashMap<String, Pair<LinearLayout, TvSwitch>>()
    /**
     * The size of the last app list passed to fill. While it is 0, updateExclDesc leaves the
     * loading description in place.
     */
    private var appTotal = 0
    /**
     * Ensures that one screen instance starts at most one interactive update check.
     */
    private var checkedUpdate = false
    /**
     * Stays false until requestInitialFocus, so focus events fired while the view tree is built or
     * first focused do not open sections.
     */
    private var ready = false

    /**
     * Any focus move inside the tree redraws the rail, so name colours and the selected fill
     * follow focus between rail and panel.
     */
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        if (view.isAttachedToWindow) renderItems()
    }

    /**
     * Builds the header, rail and panel, then registers the focus listener. It opens the saved
     * section with force because section already equals it, and without force the early return in
     * open would leave the panel empty.
     */
    init {
        val t = host
        view = tvSafeArea(t)
        val col = vbox(t, spacing = 30)

        col.addView(
            FrameLayout(t).apply {
                addView(tvText(t, str(R.string.tv_settings), 56, Tv.Font.SORA_600, Tv.TEXT, -0.02f),
                    FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
                // The version text is the second component returned by installedVersion.
                addView(tvText(t, str(R.string.tv_version, AppUpdates.installedVersion(t).second),
                    26, Tv.Font.INST_400, Tv.TEXT_4, monospace = true),
                    FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
            }, lp(MATCH_PARENT, u(t, 72)))

        val body = hbox(t, 36, Gravity.TOP)
        // Левый список разделов.
        val rail = vbox(t, spacing = 8).apply { setPadding(0, u(t, 10), 0, u(t, 10)) }
        Section.entries.forEach { s ->
            val title = tvText(t, str(s.title), 30, Tv.Font.INST_500, Tv.TEXT_2)
            val dot = dot(t, 14, Tv.PRIMARY).apply { visibility = View.GONE }
            val value = tvText(t, "", 24, Tv.Font.INST_400, Tv.TEXT_3)
            val row = hbox(t, spacing = 20).apply {
                // A generated id is needed because nextFocusLeftId and nextFocusRightId refer to
                // views by id.
                id = View.generateViewId()
                setPadding(u(t, 26), 0, u(t, 26), 0)
                addView(tvIcon(t, s.icon, 34, Tv.ICON))
                addView(title, lp(0, WRAP_CONTENT, 1f))
                addView(dot)
                addView(value)
            }
            // The drawable returned by bind is stored in the Item, so renderItems can change its
            // selected state and fill later.
            val bg = TvFocus.bind(row, 22, 0, Tv.SURFACE_LIGHT, Tv.SURFACE,
                onFocus = { f ->
                    // Фокус на плашке открывает её раздел, но только после requestInitialFocus.
                    if (f && ready) open(s)
                    renderItems()
                })
            // OK toggles auto-failover directly or moves focus into the panel; see onSectionOk.
            row.setOnClickListener { onSectionOk(s) }
            items[s] = Item(row, title, value, dot, bg)
            rail.addView(row, lp(MATCH_PARENT, u(t, 84)))
        }
        // The rail has a fixed width, and the panel takes the remaining width through weight 1.
        body.addView(rail, lp(u(t, 580), MATCH_PARENT))

        // Правая панель.
        panel = vbox(t).apply {
            background = roundRect(Tv.SURFACE, uf(t, 32))
            setPadding(u(t, 52), u(t, 48), u(t, 52), u(t, 48))
            clipChildren = true
        }
        panel.addView(panelTitle, lp(MATCH_PARENT, WRAP_CONTENT))
        panel.addView(panelDesc, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = u(t, 14) })
        val scrollHost = FrameLayout(t)
        panelBody.setPadding(u(t, 16), u(t, 12), u(t, 16), u(t, 42))
        panelScroll.addView(panelBody, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        scrollHost.addView(panelScroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Затемнение низа панели над прокручиваемым списком.
        panelFade.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x221E1C, Tv.SURFACE))
        // The fade is layered over the bottom of the scroll view inside the same FrameLayout. open
        // shows it only for the exclusions list.
        scrollHost.addView(panelFade, FrameLayout.LayoutParams(MATCH_PARENT, u(t, 70), Gravity.BOTTOM))
        // The weight makes the scroll area fill the panel's height below the header. The −16 side
        // margins reach into the panel's 52-unit padding, and panelBody's 16-unit side padding
        // brings the content back to line up with the title at 52.
        panel.addView(scrollHost, lp(MATCH_PARENT, 0, 1f).apply {
            topMargin = u(t, 26)
            marginStart = -u(t, 16); marginEnd = -u(t, 16) // прокрутка до края панели
        })
        body.addView(panel, lp(0, MATCH_PARENT, 1f))
        col.addView(body, lp(MATCH_PARENT, 0, 1f))

        view.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
        open(section, force = true)
    }

    /**
     * Each account emission redraws the rail name. If the account panel is open it is rebuilt, and
     * because removeAllViews drops the focused view, focus is given back to panelFirst when the
     * panel held it.
     */
    override fun attach() {
        scope.launch {
            host.vm.account.collect {
                renderItems()
                if (section == Section.ACCOUNT) {
                    val hadFocus = panel.hasFocus()
                    open(section, force = true) // план/устройство
                    if (hadFocus) panelFirst?.requestFocus()
                }
            }
        }
        scope.launch { host.vm.splitAppsExclude.collect { renderItems() } }
        scope.launch { UpdateBadgeState.hasPendingUpdate.collect { renderItems() } }
        // Called after the collectors are launched.
        host.vm.refreshAccount(true)
    }

    /**
     * Undoes the listener added in init and cancels any app loading. It saves the section for the
     * next screen instance and calls applyAppExclusions once, after all toggles made in the
     * exclusions panel.
     */
    override fun onDetached() {
        view.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
        appsJob?.cancel()
        lastSection = section
        host.vm.applyAppExclusions()
    }

    /**
     * Rebuilding only when focus is outside the panel avoids removing the view the user is focused
     * on.
     */
    fun onUpdateState() {
        renderItems()
        // Раздел «Обновление» открыт, а фокус не в панели — перестроить панель под новое состояние.
        if (section == Section.UPDATE && !panel.hasFocus()) open(Section.UPDATE, force = true)
    }

    /**
     * The current row's fill is SURFACE_HIGH while focus is in the panel and SURFACE otherwise.
     * Its name stays bright whether it is current or focused.
     */
    private fun renderItems() {
        val panelHasFocus = panel.hasFocus()
        items.forEach { (sect, item) ->
            val cur = sect == section
            item.bg.selectedFill = if (panelHasFocus) Tv.SURFACE_HIGH else Tv.SURFACE
            item.bg.selected = cur
            item.name.setTextColor(if (cur || item.root.isFocused) Tv.TEXT else Tv.TEXT_2)
            item.value.text = valueOf(sect)
            // Точка у «Обновления» — есть ожидающее обновление.
            item.dot.visibility =
                if (sect == Section.UPDATE && UpdateBadgeState.hasPendingUpdate.value) View.VISIBLE
                else View.GONE
            // Вправо из выбранной плашки — на первый элемент панели.
            item.root.nextFocusRightId =
                if (cur) panelFirst?.id ?: item.root.id else item.root.id
        }
    }

    /**
     * Gives the short value shown at the right of each rail row. For account it is the first
     * space-separated word of fullName, or empty when there is no account.
     */
    private fun valueOf(s: Section) = when (s) {
        Section.AUTO -> str(if (host.vm.apiService.isAutoFailover) R.string.tv_on else R.string.tv_off)
        // A count is shown only in EXCLUDE split mode, because excludedCount returns 0 in any
        // other mode.
        Section.EXCL -> excludedCount().let { if (it > 0) str(R.string.tv_excl_count, it) else str(R.string.tv_none) }
        Section.DNS -> dnsName(host.vm.apiService.dnsProvider)
        Section.LANG -> str(if (isRu()) R.string.tv_lang_ru else R.string.tv_lang_en)
        Section.UPDATE ->
            AppUpdates.available?.versionName ?: str(R.string.tv_up_to_date)
        Section.SUPPORT -> str(R.string.tv_telegram)
        Section.ACCOUNT -> host.vm.account.value?.fullName?.split(' ')?.firstOrNull() ?: ""
    }

    /**
     * Counts the excluded apps only while the split mode is EXCLUDE, and returns 0 in every other
     * mode.
     */
    private fun excludedCount(): Int =
        if (host.vm.splitMode.value == "EXCLUDE") host.vm.splitAppsExclude.value.size else 0

    /**
     * Looks only at the first locale of the current configuration.
     */
    private fun isRu(): Boolean =
        ctx.resources.configuration.locales[0]?.language == "ru"

    /** OK по плашке: «Автопереключение» переключается сразу, остальные разделы — переход в панель. */
    private fun onSectionOk(s: Section) {
        // If panelFirst is null, OK does nothing for the non-auto sections.
        if (s == Section.AUTO) toggleAuto()
        else panelFirst?.requestFocus()
    }

    /** Открывает раздел в панели. [force] — перестроить панель, даже если тот же раздел уже открыт. */
    fun open(s: Section, force: Boolean = false) {
        // Without force, reopening the current section is a no-op, so repeated focus events on the
        // same row do not rebuild the panel.
        if (s == section && !force) return
        section = s
        lastSection = s
        // The job is cancelled before the rows are cleared, so an in-flight fill cannot repopulate
        // appRows for a panel that is being replaced.
        appsJob?.cancel()
        appRows.clear()
        panelBody.removeAllViews()
        // Reset here so each builder sets its own first focus. A builder that sets nothing leaves
        // the rail's right link pointing at the row itself.
        panelFirst = null
        panelFade.visibility = if (s == Section.EXCL) View.VISIBLE else View.GONE
        panelScroll.scrollTo(0, 0)
        when (s) {
            Section.AUTO -> buildAuto()
            Section.EXCL -> buildExclusions()
            Section.DNS -> buildDns()
            Section.LANG -> buildLanguages()
            Section.UPDATE -> buildUpdate()
            Section.SUPPORT -> buildSupport()
            Section.ACCOUNT -> buildAccount()
        }
        // The builders run after section is assigned, so linkToList points left at the new
        // section's row.
        panelFirst?.let { linkToList(it) }
        renderItems()
        host.refreshHints()
    }

    private fun setHeader(title: CharSequence, desc: CharSequence) {
        panelTitle.text = title
        panelDesc.text = desc
    }

    /** Влево из панели всегда возвращает в список (его подсвеченная плашка). */
    private fun linkToList(v: View) {
        // Reads section at call time, so it must be called after open has assigned the new
        // section.
        v.nextFocusLeftId = items[section]?.root?.id ?: View.NO_ID
    }

    /** Строка-действие панели с фокус-подложкой. */
    private fun panelRow(height: Int, radius: Int, gap: Int = 24, padH: Int = 30): LinearLayout =
        hbox(ctx, spacing = gap).apply {
            id = View.generateViewId()
            setPadding(u(context, padH), 0, u(context, padH), 0)
            layoutParams = lp(MATCH_PARENT, u(context, height))
            TvFocus.bind(
                this, radius, 0, Tv.SURFACE_LIGHT, scale = false)
        }

    // ─── Автопереключение регионов ───

    private fun toggleAuto() {
        val api = host.vm.apiService
        api.isAutoFailover = !api.isAutoFailover
        autoSwitch?.setChecked(api.isAutoFailover)
        renderItems()
        host.refreshHints()
    }

    private fun buildAuto() {
        setHeader(str(R.string.tv_st_auto), str(R.string.tv_auto_desc))
        // animate = false shows the stored state at once when the panel is built.
        val sw = TvSwitch(ctx).apply { setChecked(host.vm.apiService.isAutoFailover, animate = false) }
        autoSwitch = sw
        panelRow(100, 24).also { row ->
            row.addView(tvText(ctx, str(R.string.tv_auto_row), 30, Tv.Font.INST_500, Tv.TEXT),
                lp(0, WRAP_CONTENT, 1f))
            row.addView(sw)
            row.setOnClickListener { toggleAuto() }
            linkToList(row)
            panelBody.addView(row)
            panelFirst = row
        }
    }

    // ─── Исключения приложений ───

    private fun buildExclusions() {
        val vm = host.vm
        val cached = InstalledApps.cached()
        setHeader(str(R.string.tv_st_excl), str(R.string.tv_excl_loading))
        val list = vbox(ctx, spacing = 4)
        panelBody.addView(list, lp(MATCH_PARENT, WRAP_CONTENT))
        // Can be called many times with growing lists. For example, a Loading list of 10 apps adds
        // 10 rows, and a Done list of 40 that repeats those packages adds only the other 30.
        // appTotal always becomes the latest size.
        fun fill(apps: List<InstalledApps.App>) {
            appTotal = apps.size
            apps.forEach { app ->
                if (app.pkg in appRows) return@forEach
                val sw = TvSwitch(ctx)
                val state = tvText(ctx, "", 22, Tv.Font.INST_400, Tv.TEXT_4).apply { tag = "state" }
                val icon = ImageView(ctx)
                app.icon?.let { icon.setImageDrawable(it) }
                    ?: run { icon.background = roundRect(Tv.SURFACE_LIGHT, uf(ctx, 14)) }
                val row = panelRow(74, 20, gap = 22, padH = 24).apply {
                    addView(icon, lp(u(ctx, 50), u(ctx, 50)))
                    addView(tvText(ctx, app.name, 30, Tv.Font.INST_500, Tv.TEXT),
                        lp(0, WRAP_CONTENT, 1f))
                    addView(state)
                    addView(sw)
                    // Forces EXCLUDE mode first. inc is true when the package is not yet excluded,
                    // so the click adds it; otherwise the click removes it. The row, the
                    // description and the rail count are then refreshed.
                    setOnClickListener {
                        if (vm.splitMode.value != "EXCLUDE") vm.setSplitMode("EXCLUDE")
                        val inc = app.pkg !in vm.splitAppsExclude.value
                        vm.toggleAppInCurrentMode(app.pkg, inc)
                        bindApp(app.pkg)
                        updateExclDesc()
                        renderItems()
                    }
                    linkToList(this)
                }
                appRows[app.pkg] = row to sw
                list.addView(row)
                bindApp(app.pkg, animate = false)
                // The first row added becomes panelFirst, and the rail is redrawn at once so
                // right-arrow works while loading continues. Each row has already linked itself
                // left.
                if (panelFirst == null) {
                    panelFirst = row
                    renderItems() // плашка раздела теперь ведёт вправо на первую строку
                }
            }
            updateExclDesc()
        }
        if (cached != null) fill(cached)
        else appsJob = scope.launch {
            // The current exclusion set is passed to the loader only in EXCLUDE mode.
            val exclude = if (vm.splitMode.value == "EXCLUDE") vm.splitAppsExclude.value else emptySet()
            InstalledApps.load(ctx, exclude).collect { p ->
                when (p) {
                    is InstalledApps.Progress.Loading -> fill(p.loaded)
                    is InstalledApps.Progress.Done -> fill(p.apps)
                    else -> Unit
                }
            }
        }
    }

    /**
     * A switch is on only when the mode is EXCLUDE and the package is in the set. The state label
     * is found through the "state" tag set in fill.
     */
    private fun bindApp(pkg: String, animate: Boolean = true) =
        appRows[pkg]?.let { (row, sw) ->
            val on = host.vm.splitMode.value == "EXCLUDE" && pkg in host.vm.splitAppsExclude.value
            sw.setChecked(on, animate)
            (row.findViewWithTag<TextView>("state"))?.text = if (on) str(R.string.tv_excl_state) else ""
        }

    private fun updateExclDesc() {
        // Skipped outside the exclusions section, or before any app list arrived, so the loading
        // text or another section's description is not overwritten.
        if (section == Section.EXCL && appTotal > 0)
            panelDesc.text = str(R.string.tv_excl_desc, excludedCount(), appTotal)
    }

    // ─── Выбор DNS-провайдера ───

    /** Пункт списка выбора. */
    private class Option(val id: String, val name: String, val sub: String)

    /** Список опций с отметкой выбранной; [onPick] — по OK. */
    private fun optionList(options: List<Option>, selected: String, onPick: (Option) -> Unit) {
        val list = vbox(ctx, spacing = 6)
        options.forEach { o ->
            val check = tvIcon(ctx, R.drawable.ic_sym_check, 40,
                if (o.id == selected) Tv.TEXT else Color.TRANSPARENT)
            panelRow(96, 22, gap = 22).also { row ->
                row.addView(vbox(ctx).apply {
                    addView(tvText(ctx, o.name, 30, Tv.Font.INST_500, Tv.TEXT))
                    addView(tvText(ctx, o.sub, 23, Tv.Font.INST_400, Tv.TEXT_3, monospace = true),
                        lp().apply { topMargin = u(ctx, 4) })
                }, lp(0, WRAP_CONTENT, 1f))
                row.addView(check)
                (row.background as TvFocusDrawable).apply {
                    selectedFill = Tv.DNS_SELECTED; this.selected = o.id == selected
                }
                row.setOnClickListener { onPick(o) }
                linkToList(row)
                list.addView(row)
                if (o.id == selected || panelFirst == null) panelFirst = row
            }
        }
        panelBody.addView(list, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * The ids are compared with apiService.dnsProvider.
     */
    private fun getDnsOptions() = listOf(
        Option("DEFAULT", str(R.string.tv_dns_default), str(R.string.tv_dns_default_sub)),
        Option("CLOUDFLARE", "Cloudflare", "1.1.1.1"),
        Option("GOOGLE", "Google", "8.8.8.8"),
        Option("ADGUARD", "AdGuard", str(R.string.tv_dns_adguard_sub)),
    )

    /**
     * Ids missing from the option list get fixed names, and any other id shows the default label.
     */
    private fun dnsName(id: String) =
        getDnsOptions().find { it.id == id }?.name ?: when (id) {
            "YANDEX" -> "Yandex"; "QUAD9" -> "Quad9"; "CUSTOM" -> "Custom"
            else -> str(R.string.tv_dns_default)
        }

    /**
     * After a pick, the panel is rebuilt and focus returns to the same index. The option list is
     * child 0 of panelBody and its rows keep the option order, so index i is the picked row.
     */
    private fun buildDns() {
        setHeader(str(R.string.tv_st_dns), str(R.string.tv_dns_desc))
        optionList(getDnsOptions(), host.vm.apiService.dnsProvider) { o ->
            host.vm.apiService.dnsProvider = o.id
            host.toast(str(R.string.tv_toast_dns, o.name), TvToastKind.OK)
            val i = getDnsOptions().indexOfFirst { it.id == o.id }
            open(Section.DNS, force = true)
            (panelBody.getChildAt(0) as? LinearLayout)?.getChildAt(i)?.requestFocus()
        }
    }

    // ─── Язык приложения ───

    private fun buildLanguages() {
        setHeader(str(R.string.tv_st_lang), str(R.string.tv_lang_desc))
        optionList(listOf(
            Option("ru", str(R.string.tv_lang_ru), str(R.string.tv_lang_ru_sub)),
            Option("en", str(R.string.tv_lang_en), str(R.string.tv_lang_en_sub)),
        ), if (isRu()) "ru" else "en") { o ->
            if (o.id == (if (isRu()) "ru" else "en")) return@optionList
            // Смена языка пересоздаёт активити — запомнить, куда вернуться.
            lastSection = Section.LANG
            host.rememberSettings()
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(o.id))
        }
    }

    // ─── Обновление ───

    private fun buildUpdate() {
        // Without self-updates the panel only shows the installed version and has no focusable
        // action.
        val installed = AppUpdates.installedVersion(ctx).second
        if (!Store.selfUpdates) {
            // Сборка без самообновления — панель только показывает версию.
            setHeader(str(R.string.tv_update_latest),
                str(R.string.tv_update_store_desc, installed))
            return
        }
        // Проверка — один раз за жизнь экрана; во время скачивания не перепроверяем.
        if (!checkedUpdate && AppUpdates.state.value !is AppUpdates.State.Downloading) {
            checkedUpdate = true
            AppUpdates.checkInteractive(ctx)
        }
        // The state is read only at build time, which is why onUpdateState rebuilds this panel.
        val avail = AppUpdates.available
        when {
            avail != null -> {
                setHeader(
                    str(R.string.tv_update_available, avail.versionName),
                    if (avail.sizeBytes > 0)
                        str(R.string.tv_update_available_desc, installed, host.formatSize(avail.sizeBytes))
                    else str(R.string.tv_update_available_desc_short, installed),
                )
                val col = vbox(ctx, spacing = 22)
                avail.changelog.orEmpty().forEach { line ->
                    val r = hbox(ctx, 18, Gravity.TOP)
                    // The top margin moves each bullet down beside the first line of its changelog
                    // text.
                    r.addView(dot(ctx, 10, Tv.TEXT_4).apply {
                        (layoutParams as LinearLayout.LayoutParams).topMargin = u(ctx, 15)
                    })
                    r.addView(
                        tvText(ctx, line, 28, Tv.Font.INST_400, Tv.TEXT_2, 0f, 1.4f, false, false),
                        lp(0, WRAP_CONTENT, 1f))
                    col.addView(r, lp(MATCH_PARENT, WRAP_CONTENT))
                }
                val btn = tvButton(ctx, str(R.string.tv_update_button, avail.versionName),
                    TvButtonKind.LIGHT, 92, 24, 30, R.drawable.ic_sym_download, 36, 56, 16)
                btn.id = View.generateViewId()
                btn.setOnClickListener {
                    host.openUpdateDialog()
                }
                linkToList(btn)
                col.addView(btn, lp(WRAP_CONTENT, u(ctx, 92)).apply { topMargin = u(ctx, 14) })
                panelBody.addView(col, lp(MATCH_PARENT, WRAP_CONTENT))
                // Only this branch sets panelFirst. In the checking and latest branches,
                // right-arrow from the rail does nothing.
                panelFirst = btn
            }
            AppUpdates.state.value is AppUpdates.State.Checking ->
                setHeader(str(R.string.tv_st_update), str(R.string.tv_update_checking))
            else ->
                setHeader(str(R.string.tv_update_latest), str(R.string.tv_update_latest_desc, installed))
        }
    }

    // ─── Поддержка ───

    private fun buildSupport() {
        // Nothing here is focusable, so panelFirst stays null.
        setHeader(str(R.string.tv_st_support), str(R.string.tv_support_desc))
        val row = hbox(ctx, spacing = 52)
        row.addView(TvQrPlate(ctx, TvQr.DIALOG).apply { setText(TvLinks.bot()) })
        row.addView(vbox(ctx, spacing = 14).apply {
            addView(tvText(ctx, TvLinks.botName(), 40, Tv.Font.SORA_600, Tv.TEXT, letterSpacing = -0.02f))
            addView(hbox(ctx, spacing = 12).apply {
                addView(dot(ctx, 12, Tv.ONLINE))
                addView(tvText(ctx, str(R.string.tv_support_online), 26, Tv.Font.INST_400, Tv.TEXT_2))
            })
        })
        panelBody.addView(row, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    // ─── Аккаунт ───

    private fun buildAccount() {
        setHeader(str(R.string.tv_st_account), str(R.string.tv_account_desc))
        val vm = host.vm
        val user = vm.account.value
        // The initial is the first character of the trimmed name, upper-cased. An empty name shows
        // "?" as the initial and "—" as the name.
        val name = user?.fullName?.trim().orEmpty()
        val col = vbox(ctx)
        // Карточка: аватар-инициал, имя и статус подписки.
        val head = hbox(ctx, spacing = 28)
        head.addView(
            FrameLayout(ctx).apply {
                background = circle(Tv.SURFACE_LIGHT)
                addView(tvText(ctx, name.firstOrNull()?.uppercase() ?: "?", 44,
                    Tv.Font.SORA_600, Tv.TEXT_2).apply { gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            },
            lp(u(ctx, 104), u(ctx, 104)))
        val (planLabel, planColor) = planText(user)
        head.addView(
            vbox(ctx).apply {
                addView(tvText(ctx, name.ifEmpty { "—" }, 40, Tv.Font.SORA_600, Tv.TEXT, letterSpacing = -0.01f))
                addView(tvText(ctx, planLabel, 26, Tv.Font.INST_400, planColor)
                    .apply { layoutParams = lp().apply { topMargin = u(context, 8) } })
            },
            lp(0, WRAP_CONTENT, 1f))
        col.addView(head, lp(MATCH_PARENT, WRAP_CONTENT))
        // Строки устройства.
        val inset = vbox(ctx)
        // A custom device name takes priority over the manufacturer and model.
        inset.addView(infoRow(str(R.string.tv_account_device),
            vm.apiService.customDeviceName ?: "${Build.MANUFACTURER} ${Build.MODEL}"))
        // The device-count row is added only when the limit is positive.
        if (user != null && user.deviceLimit > 0)
            inset.addView(infoRow(str(R.string.tv_account_devices),
                str(R.string.tv_account_devices_value, user.deviceCount, user.deviceLimit)))
        col.addView(inset, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = u(ctx, 34) })
        // Кнопка выхода — первый фокус панели.
        val out = hbox(ctx, 14, Gravity.CENTER).apply {
            id = View.generateViewId()
            setPadding(u(ctx, 44), 0, u(ctx, 44), 0)
            addView(tvIcon(ctx, R.drawable.ic_sym_logout, 34, Tv.DANGER))
            addView(tvText(ctx, str(R.string.tv_account_logout), 28, Tv.Font.INST_500, Tv.DANGER))
            layoutParams = lp(WRAP_CONTENT, u(ctx, 88)).apply { topMargin = u(ctx, 22) }
            // Logout is the only focusable view here, so it becomes panelFirst.
            TvFocus.bind(this, 24, Tv.BORDER_SUBTLE, Tv.PRESSED)
            setOnClickListener { confirmLogout() }
            linkToList(this)
        }
        col.addView(out)
        panelBody.addView(col, lp(MATCH_PARENT, WRAP_CONTENT))
        panelFirst = out
    }

    private fun infoRow(label: String, value: String): View =
        hbox(ctx, spacing = 20).apply {
            setPadding(0, u(ctx, 20), 0, u(ctx, 20))
            // A single coloured layer, 2 units high, serves as the row's separator line.
            background = LayerDrawable(arrayOf<Drawable>(ColorDrawable(Tv.BORDER_SUBTLE)))
                .also { it.setLayerHeight(0, u(ctx, 2)) }
            addView(tvText(ctx, label, 27, Tv.Font.INST_400, Tv.TEXT_3), lp(0, WRAP_CONTENT, 1f))
            addView(tvText(ctx, value, 27, Tv.Font.INST_400, Tv.TEXT, monospace = true))
            layoutParams = lp(MATCH_PARENT, WRAP_CONTENT)
        }

    /** Текст и цвет статуса подписки. */
    private fun planText(user: UserDto?): Pair<String, Int> = when {
        user == null -> "" to Tv.TEXT_3
        !user.isSubscriptionActive -> str(R.string.tv_plan_expired) to Tv.DANGER
        AccountFormat.hasDaysInfo(user) && user.daysLeft <= 3 ->
            (if (user.daysLeft <= 0) str(R.string.tv_plan_last_day)
            else str(R.string.tv_plan_left,
                AccountFormat.days(ctx, user.daysLeft))) to Tv.WARNING
        else -> {
            val date = AccountFormat.expiryDate(
                user.expiryDate, ctx.resources.configuration.locales[0])
            (if (date == null) str(R.string.tv_plan_active)
            else str(R.string.tv_plan_until, date)) to Tv.TEXT_3
        }
    }

    /**
     * Only the danger button carries an action; the cancel button has none.
     */
    private fun confirmLogout() {
        host.showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_logout,
            title = str(R.string.tv_logout_title),
            body = str(R.string.tv_logout_text),
            buttons = listOf(
                TvDialogButton(str(R.string.tv_logout_cancel), TvButtonKind.SECONDARY),
                TvDialogButton(str(R.string.tv_logout_go), TvButtonKind.DANGER) {
                    host.vm.logout()
                },
            ),
            iconBg = Tv.DANGER_BG,
            iconFg = Tv.DANGER_FG,
        ))
    }

    // ─── Хинты/фокус ───

    override fun requestInitialFocus(focus: String?) {
        // The focus argument is not used here. If the saved section has no row, the first row is
        // used.
        val root = items[section]?.root ?: items.values.first().root
        root.requestFocus()
        TvFocus.snap(root)
        // Set after the initial focus, so later rail moves open their sections.
        ready = true // теперь перемещение по списку реально открывает разделы
        renderItems()
    }

    /**
     * The hints depend on whether focus is in the panel. On the rail, OK reads as toggle only for
     * the auto section.
     */
    override fun hints(focused: View?) =
        if (panel.hasFocus()) listOf(
            TvHint("OK", str(R.string.tv_hint_select)),
            TvHint("←", str(R.string.tv_hint_to_sections)),
            TvHint(str(R.string.tv_key_back), str(R.string.tv_hint_to_sections)),
        ) else listOf(
            TvHint("OK", str(if (section == Section.AUTO) R.string.tv_hint_toggle else R.string.tv_hint_open)),
            TvHint("↑ ↓", str(R.string.tv_hint_sections)),
            TvHint(str(R.string.tv_key_back), str(R.string.tv_hint_to_home)),
        )

    /**
     * Back is always consumed. From the panel it returns to the current rail row, and from the
     * rail it goes home.
     */
    override fun onBack(): Boolean {
        if (panel.hasFocus()) items[section]?.root?.requestFocus()
        else host.showHome("set") // назад из списка — на главную
        return true
    }

    /**
     * Holds the views renderItems updates for one rail row, plus its focus drawable.
     */
    private class Item(
        val root: LinearLayout,
        val name: TextView,
        val value: TextView,
        val dot: View,
        val bg: TvFocusDrawable,
    )
}
