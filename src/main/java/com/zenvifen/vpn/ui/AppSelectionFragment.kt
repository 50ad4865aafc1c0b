/*
 * Drives one screen that edits the viewmodel's split-tunnel lists for installed apps and for site
 * rules. onViewCreated wires the two segment controls, then the app list, the search field and the
 * site section, and finally starts loading installed apps. App data comes from InstalledApps (a
 * cached snapshot or a progress flow) into the apps, appsTotal and appsLoading fields. renderApps
 * rebuilds the whole row list from those fields, the search query and the viewmodel's current
 * selection on every change. Site rules are read back from the viewmodel, and renderSites
 * reinflates every chip and rule row after each add, remove or mode switch.
 */
package com.zenvifen.vpn.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.FragmentAppSelectionBinding
import com.zenvifen.vpn.databinding.ItemSiteRuleBinding
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.ui.exceptions.ExcAppsAdapter
import com.zenvifen.vpn.ui.exceptions.ExcCardDecoration
import com.zenvifen.vpn.ui.exceptions.ExcRow
import com.zenvifen.vpn.ui.exceptions.ExcRowAnimator
import com.zenvifen.vpn.ui.exceptions.InstalledApps
import com.zenvifen.vpn.ui.help.HelpContents
import com.zenvifen.vpn.ui.help.HelpSheet
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SiteRules
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Исключения — единый экран из двух табов: «Приложения» (сплит по пакетам с поиском)
 * и «Сайты / правила» (зоны, маски и домены).
 *
 * Режим (исключать / включать) общий для обоих табов. Выбор сохраняется в onStop,
 * а применяется в onDestroyView, если активити не пересоздаётся.
 */
class AppSelectionFragment : Fragment(R.layout.fragment_app_selection) {

    /**
     * Scoped to the activity, so the selection state outlives this fragment's view and is what
     * onStop and onDestroyView hand back for saving and applying.
     */
    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Set in onViewCreated and cleared in onDestroyView; every render helper reads it through
     * binding ?: return, so late callbacks leave destroyed views alone.
     */
    private var binding: FragmentAppSelectionBinding? = null

    /**
     * Either TAB_APPS or TAB_SITES; written by selectTab and stored in onSaveInstanceState.
     */
    private var tab: Int = TAB_APPS

    /**
     * Latest list from InstalledApps: a partial list while a visible load is running, otherwise
     * the full set.
     */
    private var apps: List<InstalledApps.App> = emptyList()
    /**
     * Expected total reported by the loader; renderApps subtracts apps.size from it to size the
     * placeholder rows, and falls back to SKELETONS while it is null.
     */
    private var appsTotal: Int? = null
    /**
     * Starts true so the first render before any data shows placeholders; only the cache path or a
     * Done event sets it false.
     */
    private var appsLoading: Boolean = true
    /**
     * Already trimmed; renderApps lowercases it before matching.
     */
    private var query: String = ""
    // Листал ли пользователь список сам: пока нет, во время загрузки держим список наверху,
    // потом уважаем его позицию.
    private var userScrolled = false

    /**
     * Used only as the second sort key in renderApps, after the selected/unselected split.
     */
    private val collator: Collator =
        Collator.getInstance(Locale.getDefault()).apply { strength = Collator.PRIMARY }

    /**
     * Assigned in setupAppsList, which onViewCreated runs before any path that calls renderApps.
     */
    private lateinit var adapter: ExcAppsAdapter

    // Только что добавленное правило — его строку показываем с анимацией появления.
    private var justAdded: String? = null

    // Анимация доступности кнопки «+ Добавить», чтобы не дёргать на каждую букву.
    private var addAnim: ValueAnimator? = null
    /**
     * Null means the add button has never been painted; setAddEnabled then applies colors
     * instantly instead of animating, and compares against it to skip unchanged states.
     */
    private var addEnabled: Boolean? = null

    /**
     * Any splitMode value other than exactly "INCLUDE", null included, is treated as exclude mode.
     */
    private val isInclude: Boolean get() = viewModel.splitMode.value == "INCLUDE"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vb = FragmentAppSelectionBinding.bind(view)
        binding = vb

        vb.excRoot.applySystemBarInsets(top = true, bottom = true, horizontal = true)

        vb.helpButton.applyPressScale(downScale = 0.92f)
        vb.helpButton.setOnClickListener {
            it.performLightClick()
            HelpSheet.show(childFragmentManager, HelpContents.EXCEPTIONS)
        }
        vb.backButton.applyPressScale()
        vb.backButton.setOnClickListener {
            it.performLightClick()
            findNavController().navigateUp()
        }

        // Баннер об ограниченной сети: виден, пока NetMonitor сообщает об ограничении.
        viewLifecycleOwner.lifecycleScope.launch {
            // restricted == true treats null like false, so an unknown state keeps the banner
            // hidden; the collector runs in the view lifecycle scope and stops with the view.
            NetMonitor.restricted.collect { restricted ->
                binding?.whitelistNotice?.visibility =
                    if (restricted == true) View.VISIBLE else View.GONE
            }
        }

        // Restores the tab after recreation; a fresh screen opens on the apps tab.
        tab = savedInstanceState?.getInt(STATE_TAB) ?: TAB_APPS
        vb.excTabs.setSegments(
            listOf(getString(R.string.exc_tab_apps), getString(R.string.exc_tab_sites)), tab
        )
        vb.excTabs.onSegmentSelected = { selectTab(it) }
        vb.modeTabs.setSegments(
            listOf(getString(R.string.exc_mode_exclude), getString(R.string.exc_mode_include)),
            if (isInclude) 1 else 0,
        )
        // Index 1 maps to include and 0 to exclude, the same mapping used for the initial index
        // above.
        vb.modeTabs.onSegmentSelected = { selectMode(if (it == 1) "INCLUDE" else "EXCLUDE") }

        // The adapter must exist before setupSites and loadApps, since both lead to render calls.
        setupAppsList(vb)
        setupSearch(vb)
        setupSites(vb)

        // При открытии экрана видимость секций выставляем без flip; selectTab обновит и
        // видимость, и подзаголовок.
        selectTab(tab, initial = true)
        renderModeTexts()

        // Runs last so the list, adapter and subtitle are in place when the first rows arrive.
        loadApps()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TAB, tab)
    }

    /**
     * Only visibility changes here; both sections stay bound, so switching back needs no reload.
     */
    private fun selectTab(index: Int, initial: Boolean = false) {
        val vb = binding ?: return
        tab = index
        val showApps = index == TAB_APPS
        if (!initial) hideKeyboard() // при переключении табов убираем IME и снимаем фокус с полей
        vb.searchField.visibility = if (showApps) View.VISIBLE else View.GONE
        vb.appsList.visibility = if (showApps) View.VISIBLE else View.GONE
        vb.sitesScroll.visibility = if (showApps) View.GONE else View.VISIBLE
        if (!initial) {
            // Переход между табами по тапу — с flip показанной области.
            flip(if (showApps) vb.appsList else vb.sitesScroll)
        }
        // The subtitle text depends on the tab, so it is recomputed on every switch.
        renderSubtitle()
    }

    /**
     * The new mode is stored first because currentSplitAppsSet and currentSiteRules, read by the
     * calls below, return that mode's lists; the draft hint is refreshed because its duplicate
     * check depends on that rule list.
     */
    private fun selectMode(mode: String) {
        viewModel.setSplitMode(mode)
        renderModeTexts()
        renderApps(animateFlip = true)
        renderSites(animateIn = true)
        updateSiteDraft()
    }

    // Контекст-тексты, зависящие от режима (хинт вкладки «Приложения», футер блока «Сайты»).
    private fun renderModeTexts() {
        val vb = binding ?: return
        vb.modeHint.setText(if (isInclude) R.string.exc_hint_include else R.string.exc_hint_exclude)
        vb.sites.sitesFooter.setText(if (isInclude) R.string.exc_sites_footer_include else R.string.exc_sites_footer_exclude)
        vb.sites.rulesEmptyText.setText(if (isInclude) R.string.exc_sites_empty_include else R.string.exc_sites_empty_exclude)
    }

    /**
     * Sites tab shows total and enabled counts, e.g. 4 rules with 3 switched on gives arguments 4
     * and 3; the apps tab shows how many apps have arrived so far, with a separate string while
     * loading.
     */
    private fun renderSubtitle() {
        val vb = binding ?: return
        vb.excSubtitle.text = when (tab) {
            TAB_SITES -> {
                val rows = viewModel.currentSiteRules()
                getString(R.string.exc_sub_sites, rows.size, rows.count { it.on })
            }
            else -> if (appsLoading) getString(R.string.exc_sub_loading, apps.size)
            else getString(R.string.exc_sub_apps, apps.size)
        }
    }

    /** Лёгкий flip-кросс-фейд зоны контента при смене таба/режима. */
    private fun flip(view: View) {
        // Any running animation is cancelled first so the view restarts from the offset state: 7
        // dp lower, 98.5% scale and transparent, then animated back over 320 ms.
        val dp = resources.displayMetrics.density
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = 7f * dp
        view.scaleX = 0.985f
        view.scaleY = 0.985f
        view.animate()
            .alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
            .setDuration(320L).setInterpolator(FLIP)
            .start()
    }

    // ───────────────────────── Приложения ─────────────────────────

    private fun setupAppsList(vb: FragmentAppSelectionBinding) {
        // After toggling, the list is re-sorted, so the tapped app can move between the selected
        // and unselected groups; preserveScroll keeps the viewport from jumping when that happens.
        adapter = ExcAppsAdapter(
            onToggle = { app, selected ->
                binding?.appsList?.performLightClick()
                viewModel.toggleAppInCurrentMode(app.pkg, selected)
                // Подсвет тапнутой строки (lift).
                adapter.lift(app.pkg)
                renderApps(preserveScroll = true)
            },
        )
        vb.appsList.layoutManager = LinearLayoutManager(requireContext())
        vb.appsList.adapter = adapter
        // The decoration gets a lambda rather than a value, so it reads the adapter's current last
        // card position every time it draws.
        vb.appsList.addItemDecoration(ExcCardDecoration(requireContext()) { adapter.lastCardPosition() })
        // The animator receives adapter::consumeLift, the counterpart of the adapter.lift call
        // made in onToggle.
        vb.appsList.itemAnimator = ExcRowAnimator(requireContext(), adapter::consumeLift)
        // Отмечаем, что пользователь сам начал листать список (жест перетаскивания),
        // чтобы обновления во время загрузки не сбрасывали его позицию.
        vb.appsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // Only a drag gesture sets the flag; programmatic scrollToPosition calls do not,
                // and nothing resets it while the view lives.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) userScrolled = true
            }
        })
    }

    private fun setupSearch(vb: FragmentAppSelectionBinding) {
        vb.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query; trimming keeps stray spaces from hiding
                // every match.
                query = s?.toString()?.trim() ?: ""
                vb.searchClear.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                // renderApps resets to the top only while loading and before any drag, so the
                // explicit scroll below covers every other case.
                renderApps()
                // Новый запрос — показываем результаты с начала.
                vb.appsList.scrollToPosition(0)
            }
        })
        // Any editor action hides the keyboard and is consumed.
        vb.searchInput.setOnEditorActionListener { _, _, _ ->
            hideKeyboard()
            true
        }
        // Setting empty text fires afterTextChanged, which clears the query, hides this button and
        // re-renders.
        vb.searchClear.setOnClickListener { vb.searchInput.setText("") }
    }

    /**
     * With a cached snapshot the list appears at once without placeholders; if it is stale, a
     * silent reload (showProgress = false) replaces it only when the final list arrives, so
     * partial progress never shrinks the visible list.
     */
    private fun loadApps() {
        // Повторный вход — снимок из памяти; если он устарел, перечитываем список в фоне.
        InstalledApps.cached()?.let { cached ->
            apps = cached
            appsTotal = cached.size
            appsLoading = false
            renderApps()
            renderSubtitle()
            viewLifecycleOwner.lifecycleScope.launch {
                if (!InstalledApps.isStale(requireContext())) return@launch
                collectApps(showProgress = false)
            }
            return
        }
        viewLifecycleOwner.lifecycleScope.launch { collectApps(showProgress = true) }
    }

    /**
     * Loading events update the screen only when showProgress is true; the Done event always
     * replaces apps and ends the loading state.
     */
    private suspend fun collectApps(showProgress: Boolean) {
        InstalledApps.load(requireContext(), viewModel.currentSplitAppsSet).collect { prog ->
            when (prog) {
                is InstalledApps.Progress.Loading -> {
                    if (showProgress) {
                        apps = prog.loaded
                        appsTotal = prog.total
                        appsLoading = true
                        renderApps()
                        renderSubtitle()
                    }
                }
                is InstalledApps.Progress.Done -> {
                    apps = prog.apps
                    appsTotal = prog.apps.size
                    appsLoading = false
                    renderApps()
                    renderSubtitle()
                }
            }
        }
    }

    /**
     * An empty query matches everything; otherwise an app matches when its name or package
     * contains the query, ignoring case. compareBy on pkg !in set puts false before true, so
     * selected apps come first.
     */
    private fun renderApps(animateFlip: Boolean = false, preserveScroll: Boolean = false) {
        val vb = binding ?: return
        val set = viewModel.currentSplitAppsSet
        val q = query.lowercase()
        val filtered = apps.filter { a ->
            q.isEmpty() || a.name.lowercase().contains(q) || a.pkg.lowercase().contains(q)
        }
        // Выбранные приложения — наверху, дальше по алфавиту (collator без учёта регистра
        // и диакритики).
        val sorted = filtered.sortedWith(
            compareBy<InstalledApps.App> { it.pkg !in set }
                .thenComparator { x, y -> collator.compare(x.name, y.name) }
        )
        val rows = ArrayList<ExcRow>(sorted.size + SKELETONS)
        for (a in sorted) rows += ExcRow.App(a, checked = a.pkg in set)
        // Во время загрузки без поиска — заглушки на ещё не пришедшие приложения
        // (не больше SKELETONS).
        if (appsLoading && query.isEmpty()) {
            // Missing apps are clamped to 0..SKELETONS: total 40 with 37 loaded gives 3
            // placeholders, 40 with 10 loaded gives 6, and a null total gives 6.
            val placeholders = (appsTotal?.let { it - apps.size } ?: SKELETONS)
                .coerceAtLeast(0).coerceAtMost(SKELETONS)
            for (i in 0 until placeholders) {
                rows += ExcRow.Skeleton(i, ExcAppsAdapter.skeletonAlpha(i))
            }
        }
        // The empty-state row appears only after loading ends; a search with no matches during
        // loading shows no rows apart from any trailing note.
        if (rows.isEmpty() && !appsLoading) rows += ExcRow.Empty
        // Подпись о том, что список ещё загружается.
        if (appsLoading && query.isEmpty()) rows += ExcRow.Note

        // Submitting null first makes the adapter drop the old list, so the new one is not diffed
        // against it; flip starts from the commit callback once the rows are in place.
        if (animateFlip) {
            // Смена режима: сбрасываем список и запускаем flip после коммита нового.
            adapter.submitList(null)
            adapter.submitList(rows) { flip(vb.appsList) }
            return
        }

        // Пока идёт загрузка и пользователь не листал — держим список наверху; при
        // preserveScroll возвращаем первую видимую строку на прежнюю высоту.
        val resetToTop = appsLoading && !userScrolled
        // Position and offset are captured before submitList, because after the diff commits, the
        // first visible row can belong to a different position.
        val prevLm = vb.appsList.layoutManager as LinearLayoutManager
        val firstVisiblePos = prevLm.findFirstVisibleItemPosition()
        val firstView = prevLm.findViewByPosition(firstVisiblePos)
        // The top decoration height is subtracted so the offset refers to the row's decorated top;
        // it is null when no view is laid out for that position.
        val topOffset = firstView?.let { it.top - prevLm.getTopDecorationHeight(it) }
        // Holding the list at the top wins over preserveScroll; when neither applies, the layout
        // manager keeps its own position.
        adapter.submitList(rows) {
            if (resetToTop) {
                vb.appsList.scrollToPosition(0)
            } else if (preserveScroll && firstVisiblePos != RecyclerView.NO_POSITION && topOffset != null) {
                // scrollToPositionWithOffset отсчитывает смещение от paddingTop списка.
                prevLm.scrollToPositionWithOffset(firstVisiblePos, topOffset - vb.appsList.paddingTop)
            }
        }
    }

    // ───────────────────────── Сайты / правила ─────────────────────────

    private fun setupSites(vb: FragmentAppSelectionBinding) {
        val s = vb.sites
        s.siteInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(p: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Every keystroke re-validates the draft, updating the hint text, its color and the
            // add button state.
            override fun afterTextChanged(p: Editable?) = updateSiteDraft()
        })
        // Only the Done action adds the rule; other actions return false so default handling still
        // happens.
        s.siteInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addDraft()
                true
            } else {
                false
            }
        }
        s.siteAdd.setOnClickListener { addDraft() }
        s.siteAdd.applyPressScale()
        // Paints the add button without animation, since addEnabled is still null at this point.
        updateSiteDraft()
        renderSites(animateIn = false)
    }

    /**
     * Missing text becomes an empty string before SiteRules.normalize, so callers always compare
     * normalized values.
     */
    private fun draft(): String = SiteRules.normalize(binding?.sites?.siteInput?.text?.toString().orEmpty())

    private fun addDraft() {
        val d = draft()
        val rows = viewModel.currentSiteRules()
        // The Done action bypasses the button's enabled state, so the same empty, invalid and
        // duplicate checks used for the hint are repeated here.
        if (d.isEmpty() || !SiteRules.isValid(d) || rows.any { it.v == d }) return
        addRule(d)
        // Clearing the field fires afterTextChanged, which resets the hint and disables the
        // button.
        binding?.sites?.siteInput?.setText("")
    }

    /**
     * Shared by the add button, the Done action and the zone chips. justAdded is set before
     * renderSites so that render can animate the new row and then clear it.
     */
    private fun addRule(v: String) {
        binding?.sites?.siteAdd?.performLightClick()
        justAdded = v
        viewModel.addSiteRule(v)
        // animateIn = false so only the new row animates instead of the whole card flipping.
        renderSites(animateIn = false)
        updateSiteDraft()
        renderSubtitle()
    }

    /**
     * The hint follows a fixed precedence: empty, then duplicate, then invalid, then the zone,
     * mask or domain description of a valid draft.
     */
    private fun updateSiteDraft() {
        val vb = binding ?: return
        val s = vb.sites
        val d = draft()
        val dup = viewModel.currentSiteRules().any { it.v == d }
        val valid = d.isNotEmpty() && !dup && SiteRules.isValid(d)
        s.siteHint.text = when {
            d.isEmpty() -> getString(R.string.exc_site_hint_default)
            dup -> getString(R.string.exc_site_hint_dup)
            !valid -> getString(R.string.exc_site_hint_invalid)
            SiteRules.kindOf(d) == SiteRules.Kind.ZONE -> getString(R.string.exc_site_hint_zone, d)
            SiteRules.kindOf(d) == SiteRules.Kind.MASK -> getString(R.string.exc_site_hint_mask, d)
            else -> getString(R.string.exc_site_hint_domain, d)
        }
        // Danger color only for a non-empty draft that cannot be added; an empty field keeps the
        // muted default.
        s.siteHint.setTextColor(
            color(
                if (d.isNotEmpty() && (dup || !valid)) R.color.color_danger
                else R.color.color_muted_label
            )
        )
        setAddEnabled(valid)
    }

    private fun setAddEnabled(enabled: Boolean) {
        val vb = binding ?: return
        val btn = vb.sites.siteAdd
        // Repeated calls with the same state, one per keystroke, return here without restarting
        // the animation.
        if (addEnabled == enabled) return
        val first = addEnabled == null
        addEnabled = enabled
        btn.isEnabled = enabled
        val bgOn = color(R.color.color_button_light)
        val bgOff = color(R.color.color_surface_high)
        val fgOn = color(R.color.color_on_button_light)
        val fgOff = color(R.color.color_disabled_strong)
        // From/to pairs run in the direction of the change, e.g. enabling goes from the off colors
        // to the on colors.
        val bgFrom = if (enabled) bgOff else bgOn
        val bgTo = if (enabled) bgOn else bgOff
        val fgFrom = if (enabled) fgOff else fgOn
        val fgTo = if (enabled) fgOn else fgOff
        // Фон на shape-drawable, правим цвет напрямую (не перезаписывая background).
        val drawable = (btn.background as? GradientDrawable)
            ?: GradientDrawable().also { d ->
                d.cornerRadius = 11f * resources.displayMetrics.density
                // A background that is not a GradientDrawable is replaced with a new one with 11
                // dp corners, which later calls then find and recolor.
                btn.background = d
            }
        addAnim?.cancel()
        // The first paint sets the final colors directly with no transition.
        if (first) {
            drawable.setColor(bgTo)
            btn.setTextColor(fgTo)
            return
        }
        val evaluator = ArgbEvaluator()
        // Over 180 ms ArgbEvaluator blends each color channel by the animated fraction; at 0.5
        // every channel is halfway between from and to.
        addAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 180L
            addUpdateListener { a ->
                val f = a.animatedFraction
                drawable.setColor(evaluator.evaluate(f, bgFrom, bgTo) as Int)
                btn.setTextColor(evaluator.evaluate(f, fgFrom, fgTo) as Int)
            }
            start()
        }
    }

    /**
     * Chips and rule rows are removed and rebuilt from scratch on every call, with no view
     * recycling.
     */
    private fun renderSites(animateIn: Boolean) {
        val vb = binding ?: return
        val s = vb.sites
        val rows = viewModel.currentSiteRules()

        s.zoneChips.removeAllViews()
        // Presets already present as rules are skipped, then at most five are kept: with nothing
        // added, "*.bank.*" is the sixth and stays hidden; once ".ru" is added, the other five all
        // show.
        ZONE_PRESETS.filter { p -> rows.none { it.v == p } }.take(5).forEach { p ->
            s.zoneChips.addView(zoneChip(requireContext(), p) { addRule(p) })
        }

        s.rulesCard.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val dp = resources.displayMetrics.density
        rows.forEachIndexed { idx, row ->
            val rb = ItemSiteRuleBinding.inflate(inflater, s.rulesCard, false)
            // The divider is hidden on the first row only.
            rb.ruleDivider.visibility = if (idx > 0) View.VISIBLE else View.GONE
            bindRule(rb, row)
            // The initial state is applied before onCheckedChange is assigned, so this call cannot
            // reach the toggle handler.
            rb.ruleSwitch.setChecked(row.on, false)
            // The captured row holds the old state, so the fresh rule is looked up by value and
            // only this row is rebound, leaving the card in place.
            rb.ruleSwitch.onCheckedChange = {
                rb.ruleSwitch.performLightClick()
                viewModel.toggleSiteRule(row.v)
                viewModel.currentSiteRules().firstOrNull { x -> x.v == row.v }?.let { bindRule(rb, it) }
                renderSubtitle()
            }
            rb.ruleDelete.applyPressScale(downScale = 0.88f)
            // Removal rebuilds everything because dividers, the empty state and the preset chips
            // (a removed preset reappears) all change.
            rb.ruleDelete.setOnClickListener {
                it.performLightClick()
                viewModel.removeSiteRule(row.v)
                renderSites(animateIn = false)
                updateSiteDraft()
                renderSubtitle()
            }
            s.rulesCard.addView(rb.root)
            // The entry animation plays only if the just-added value lands as the first row.
            if (row.v == justAdded && idx == 0) {
                rb.root.alpha = 0f
                rb.root.translationY = 8 * dp
                rb.root.animate().alpha(1f).translationY(0f).setDuration(240L).start()
            }
        }
        // Cleared after each render so later renders do not replay the animation.
        justAdded = null

        s.rulesCard.visibility = if (rows.isNotEmpty()) View.VISIBLE else View.GONE
        s.rulesEmpty.visibility = if (rows.isNotEmpty()) View.GONE else View.VISIBLE
        // Flips whichever of the card or the empty state is now visible.
        if (animateIn) flip(if (rows.isEmpty()) s.rulesEmpty else s.rulesCard)
        renderSubtitle()
    }

    /**
     * Icon, label and colors follow the rule's kind and on state; switched-off rules use dimmed
     * icon and text colors.
     */
    private fun bindRule(rb: ItemSiteRuleBinding, row: SiteRule) {
        val kind = SiteRules.kindOf(row.v)
        rb.ruleIcon.setImageResource(
            when (kind) {
                SiteRules.Kind.ZONE -> R.drawable.ic_sym_public
                SiteRules.Kind.MASK -> R.drawable.ic_sym_asterisk
                SiteRules.Kind.DOMAIN -> R.drawable.ic_sym_link
            }
        )
        rb.ruleIcon.setColorFilter(color(if (row.on) R.color.color_muted_strong else R.color.color_disabled))
        rb.ruleValue.text = row.v
        rb.ruleValue.setTextColor(color(if (row.on) R.color.color_on_surface else R.color.color_muted_label))
        rb.ruleKind.setText(
            when (kind) {
                SiteRules.Kind.ZONE -> R.string.exc_kind_zone
                SiteRules.Kind.MASK -> R.string.exc_kind_mask
                SiteRules.Kind.DOMAIN -> R.string.exc_kind_domain
            }
        )
    }

    /**
     * Builds a chip in code with a fixed 32 dp height and a leading plus icon.
     */
    private fun zoneChip(context: Context, s: String, onClick: () -> Unit): View {
        val dp = resources.displayMetrics.density
        return TextView(context).apply {
            text = s
            gravity = android.view.Gravity.CENTER_VERTICAL
            minHeight = (32 * dp).toInt()
            height = (32 * dp).toInt()
            setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
            setBackgroundResource(R.drawable.bg_zone_chip)
            setTextColor(color(R.color.color_muted_strong))
            textSize = 13f
            typeface = ResourcesCompat.getFont(context, R.font.instrument_sans_medium)
            includeFontPadding = false
            // mutate() keeps the tint from affecting other users of the same drawable; explicit
            // bounds are required because setCompoundDrawablesRelative uses them as given.
            val icon = ContextCompat.getDrawable(context, R.drawable.ic_sym_add)!!.mutate().apply {
                setTint(color(R.color.color_muted_label))
                val size = (15 * dp).toInt()
                setBounds(0, 0, size, size)
            }
            setCompoundDrawablesRelative(icon, null, null, null)
            compoundDrawablePadding = (6 * dp).toInt()
            isClickable = true
            isFocusable = true
            applyPressScale(0.96f)
            setOnClickListener { onClick() }
        }
    }

    // ───────────────────────── helpers ─────────────────────────

    private fun color(res: Int): Int = ContextCompat.getColor(requireContext(), res)

    /**
     * Hides the IME through the root's window token and clears focus from both inputs, so neither
     * field keeps the cursor after a tab switch.
     */
    private fun hideKeyboard() {
        val vb = binding ?: return
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(vb.root.windowToken, 0)
        vb.searchInput.clearFocus()
        vb.sites.siteInput.clearFocus()
    }

    // Сохраняем выбор при уходе экрана с переднего плана.
    override fun onStop() {
        super.onStop()
        // Runs on every stop, including configuration changes.
        viewModel.persistAppExclusions()
    }

    override fun onDestroyView() {
        // Применяем исключения, только если активити не пересоздаётся из-за смены конфигурации.
        if (!requireActivity().isChangingConfigurations) {
            viewModel.applyAppExclusions()
        }
        // The color animator holds the button and its drawable, so it is cancelled before the
        // binding is released.
        addAnim?.cancel()
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Bundle key for the selected tab.
         */
        private const val STATE_TAB = "exc_tab"
        private const val TAB_APPS = 0
        private const val TAB_SITES = 1

        // Максимум строк-заглушек на время загрузки списка.
        private const val SKELETONS = 6

        /**
         * Easing curve shared by every flip() animation.
         */
        private val FLIP = PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f)

        // Быстрые пресеты зон; показываются только ещё не добавленные, не больше пяти.
        private val ZONE_PRESETS = listOf(".ru", ".рф", ".by", ".kz", "gosuslugi.ru", "*.bank.*")
    }
}
