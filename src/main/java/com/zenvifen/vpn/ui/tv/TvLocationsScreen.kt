/*
 * Builds the TV "Locations" screen: a filter column, an auto-select toggle and a scrollable list
 * of servers that the user can pick or mark as favorites. attach() subscribes to the view model's
 * server, selection and auto-selection flows. Each emission stores the server list and calls
 * rebuild(), which recreates rows only when the visible ids change, then rebinds every row and
 * re-wires the D-pad focus links. The state shared between methods is the current filter, a cached
 * favorites set, the server list and the rows map keyed by server id. The view property must be
 * built before init runs, because init relies on filterItems and autoToggle being filled in there.
 */
package com.zenvifen.vpn.ui.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.ui.widget.FlagView
import com.zenvifen.vpn.utils.FavoriteServers
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.xray.NodeKind
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Экран «Локации».
 *
 * Левая колонка — фильтры по типу узла (все/избранное/Standard/LTE/Gaming) со счётчиком.
 * Справа — тумблер «Автовыбор» и список серверов в виде широких строк: флаг, название
 * (+ бейдж LTE/GAME и подзаголовок), чип «ВЫБРАНО» у активной, индикатор пинга и
 * отдельная ячейка звезды.
 */
class TvLocationsScreen(host: TvActivity) : TvScreen(host) {

    /**
     * The order of the values sets the order of the filter rows. Each value pairs a string
     * resource with an icon. The same predicate per value appears in both filtered() and
     * renderFilters(), so the two must stay in step for each count to equal the length of its
     * list.
     */
    private enum class Filter(val label: Int, val icon: Int) {
        ALL(R.string.tv_filter_all, R.drawable.ic_sym_public),
        FAV(R.string.tv_filter_fav, R.drawable.ic_sym_star),
        STD(R.string.tv_filter_std, R.drawable.ic_sym_wifi),
        LTE(R.string.tv_filter_lte, R.drawable.ic_sym_signal_cellular_alt),
        GAME(R.string.tv_filter_game, R.drawable.ic_sym_sports_esports)
    }

    /** Строка сервера и всё, что с ней переиспользуется при rebuild'е. */
    private class Row(
        val server: ServerDto,
        val container: LinearLayout,   // строка + ячейка звезды
        val row: LinearLayout,         // сама строка (фокусируемая)
        val star: FrameLayout,         // ячейка звезды справа
        val starIcon: ImageView,
        val flag: FlagView,
        /** Всё, что притемняется при автовыборе, кроме чипа «ВЫБРАНО». */
        val fade: List<View>
    )

    /**
     * Keeps the views of one filter row, so renderFilters() can restyle them without looking them
     * up. bg is the drawable returned by TvFocus.bind, and its selected flag marks the active
     * filter.
     */
    private class FilterItem(
        val root: LinearLayout,
        val icon: ImageView,
        val label: TextView,
        val count: TextView,
        val bg: TvFocusDrawable
    )

    /**
     * The host activity, used as the context for every view factory call on this screen.
     */
    private val ctx = host

    /**
     * Starts at ALL and is changed only through applyFilter().
     */
    private var filter = Filter.ALL
    /**
     * A cached snapshot of the favorite ids. It is re-read only in toggleFavorite(), so bindRow,
     * the counts and the hints all use this copy.
     */
    private var favorites = FavoriteServers.get(ctx)
    /**
     * The latest server list without the id -1 entry. It stays empty until the first emission,
     * which keeps the loading label visible until then.
     */
    private var servers: List<ServerDto> = emptyList()

    /**
     * Filled by filterRow() while the view is built. Insertion order follows the enum, so
     * iteration matches the on-screen order.
     */
    private val filterItems = LinkedHashMap<Filter, FilterItem>()
    /**
     * Holds rows keyed by server id, in display order. rebuild() compares its key list with the
     * visible ids, and the first and last entries define the focus edges of the list.
     */
    private val rows = LinkedHashMap<Int, Row>()

    // шапка
    private val statusDot = View(ctx)
    /**
     * Filled with the connection label by renderStatus().
     */
    private val statusText =
        ctx.tvText("", 26, Tv.Font.INST_400, Tv.TEXT_3)

    // автовыбор
    private lateinit var autoToggle: LinearLayout
    /**
     * Assigned while the view is built and tinted by rebuild() according to the auto mode.
     */
    private lateinit var autoIcon: ImageView
    /**
     * Rewritten on every rebuild() with either the "auto off" text or the auto-selected server and
     * its ping.
     */
    private val autoSub =
        ctx.tvText("", 24, Tv.Font.INST_400, Tv.TEXT_3)
    /**
     * Only shows the state. Clicks are handled by autoToggle, and the checked state is set from
     * isAuto in rebuild().
     */
    private val autoSwitch = TvSwitch(ctx)

    /**
     * rebuild() adds the row containers to list, which sits inside this scroll view. applyFilter()
     * resets its position.
     */
    private val scroll = TvScrollView(ctx)
    private val list = ctx.vbox(12)
    /**
     * Shown only under the FAV filter when no favorites match but servers have loaded.
     */
    private lateinit var empty: LinearLayout
    /**
     * Stays visible while servers is empty, whichever filter is active.
     */
    private val loading =
        ctx.tvText(str(R.string.tv_list_empty), 28, Tv.Font.INST_400, Tv.TEXT_4)

    // MARK: построение ---------------------------------------------------------

    override val view: View = tvSafeArea(ctx).apply {
        // Stacks the header above the body, which takes the remaining height through weight 1.
        val col = ctx.vbox(30)

        // Шапка: заголовок + статус подключения.
        col.addView(
            FrameLayout(ctx).apply {
                addView(
                    ctx.tvText(str(R.string.tv_locations), 56, Tv.Font.SORA_600, Tv.TEXT,
                        -0.02f),
                    FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL)
                )
                addView(
                    ctx.hbox(14).apply {
                        addView(statusDot, lp(u(ctx, 14), u(ctx, 14)))
                        addView(statusText)
                    },
                    FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL)
                )
            },
            lp(MATCH, u(ctx, 72))
        )

        // Тело: фильтры слева, автовыбор + список справа.
        col.addView(
            ctx.hbox(36, Gravity.TOP).apply {
                // A fixed 340-unit column holding one row, 80 units tall, for each Filter value.
                // filterRow() registers each row in filterItems as it is created.
                addView(
                    ctx.vbox(10).apply {
                        setPadding(0, u(ctx, 10), 0, u(ctx, 10))
                        for (f in Filter.values()) addView(filterRow(f), lp(MATCH, u(ctx, 80)))
                    },
                    lp(u(ctx, 340), MATCH)
                )

                // The right pane takes the remaining width: the auto block sits on top and the
                // list area fills the rest.
                addView(
                    ctx.vbox().apply {
                        addView(
                            ctx.vbox().apply {
                                setPadding(u(ctx, 16), u(ctx, 12), u(ctx, 16), 0)
                                // autoIcon is assigned here, before init and rebuild() read it.
                                autoIcon = tvIcon(ctx, R.drawable.ic_sym_bolt, 30, Tv.PRIMARY)
                                val iconBox = FrameLayout(ctx).apply {
                                    background = roundRect(Tv.SURFACE_LIGHT, uf(ctx, 10))
                                    addView(autoIcon,
                                        FrameLayout.LayoutParams(u(ctx, 30), u(ctx, 30), Gravity.CENTER))
                                }
                                val texts = ctx.vbox().apply {
                                    addView(ctx.tvText(str(R.string.tv_auto), 32, Tv.Font.INST_500,
                                        Tv.TEXT))
                                    addView(autoSub, lp().apply { topMargin = u(ctx, 4) })
                                }
                                // autoToggle gets a generated id so that the filter rows and the
                                // first list row can name it in their nextFocus links.
                                autoToggle = ctx.hbox(26).apply {
                                    id = View.generateViewId()
                                    setPadding(u(ctx, 30), 0, u(ctx, 30), 0)
                                    addView(iconBox, lp(u(ctx, 68), u(ctx, 46)))
                                    addView(texts, lp(0, WRAP, 1f))
                                    addView(autoSwitch)
                                }
                                TvFocus.bind(autoToggle, 24, scale = false)
                                autoToggle.setOnClickListener { toggleAuto() }
                                addView(autoToggle, lp(MATCH, u(ctx, 112)))
                                addView(View(ctx).apply { setBackgroundColor(Tv.BORDER_SUBTLE) },
                                    lp(MATCH, u(ctx, 2)).apply {
                                        topMargin = u(ctx, 18)
                                        marginStart = u(ctx, 8); marginEnd = u(ctx, 8)
                                    })
                            },
                            lp(MATCH, WRAP)
                        )
                        // A FrameLayout layers the scroll view, the empty card, the loading label
                        // and the bottom fade. The fade is added last, so it draws above the list.
                        addView(
                            FrameLayout(ctx).apply {
                                list.setPadding(u(ctx, 16), u(ctx, 12), u(ctx, 16), u(ctx, 52))
                                scroll.addView(list, FrameLayout.LayoutParams(MATCH, WRAP))
                                addView(scroll, FrameLayout.LayoutParams(MATCH, MATCH))
                                // The empty-favorites card sits at the top of the list area, with
                                // the same side margins as the list padding.
                                empty = ctx.vbox(gravity = Gravity.CENTER_HORIZONTAL)
                                    .apply {
                                        background = roundRect(Tv.SURFACE, uf(ctx, 28))
                                        setPadding(u(ctx, 40), u(ctx, 64), u(ctx, 40), u(ctx, 64))
                                        addView(tvIcon(ctx, R.drawable.ic_sym_star, 56, Tv.DISABLED))
                                        addView(
                                            ctx.tvText(str(R.string.tv_fav_empty), 32,
                                                Tv.Font.INST_500, Tv.TEXT_2),
                                            lp().apply { topMargin = u(ctx, 18) }
                                        )
                                        addView(
                                            ctx.tvText(str(R.string.tv_fav_empty_hint), 26,
                                                Tv.Font.INST_400, Tv.TEXT_4,
                                                lineHeight = 1.45f, singleLine = false)
                                                .apply { gravity = Gravity.CENTER },
                                            lp().apply { topMargin = u(ctx, 10) }
                                        )
                                    }
                                addView(empty,
                                    FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP).apply {
                                        setMargins(u(ctx, 16), u(ctx, 12), u(ctx, 16), 0)
                                    })
                                addView(loading,
                                    FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
                                // нижнее затемнение списка
                                addView(
                                    View(ctx).apply {
                                        // The start color has a zero alpha byte, so the gradient
                                        // runs from transparent at the top to Tv.BG at the bottom
                                        // edge.
                                        background = GradientDrawable(
                                            GradientDrawable.Orientation.TOP_BOTTOM,
                                            intArrayOf(0x00191615, Tv.BG)
                                        )
                                    },
                                    FrameLayout.LayoutParams(MATCH, u(ctx, 90), Gravity.BOTTOM)
                                )
                            },
                            lp(MATCH, 0, 1f)
                        )
                    },
                    lp(0, MATCH, 1f)
                )
            },
            lp(MATCH, 0, 1f)
        )

        addView(col, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs after the view property,
     * when filterItems is filled and the lateinit autoToggle is assigned. Placed above view, it
     * would throw on autoToggle.
     */
    init {
        // вправо из фильтров — на автовыбор
        for (item in filterItems.values) item.root.nextFocusRightId = autoToggle.id
        // Pointing right at itself keeps focus on the toggle when the user presses right.
        autoToggle.nextFocusRightId = autoToggle.id
        // The first render marks ALL as selected, shows zero counts while servers is empty, and
        // links left from autoToggle to the ALL row.
        renderFilters()
    }

    // MARK: жизненный цикл -----------------------------------------------------

    override fun attach() {
        // combine emits whenever any of the three flows changes. The selection values are dropped
        // because rebuild() reads them through .value, so a change of selection alone still
        // triggers a rebuild.
        scope.launch {
            combine(
                host.vm.servers, host.vm.selectedServer, host.vm.autoSelectedServer
            ) { ss, _, _ -> ss }.collect { ss ->
                servers = ss.filter { it.id != -1 }
                rebuild()
            }
        }
        scope.launch { host.vm.vpnState.collect { renderStatus(it) } }
        // Called after both collectors are launched, so the loaded list reaches the combine
        // collector.
        host.vm.loadServers()
    }

    // MARK: состояние ----------------------------------------------------------

    private val isAuto: Boolean
        get() {
            // A null selection counts as auto, the same as a server that ServerFormat.isAuto
            // recognizes.
            val sel = host.vm.selectedServer.value
            return sel == null || ServerFormat.isAuto(sel)
        }

    /**
     * Applies the current filter to servers and keeps their order. FAV relies on the cached
     * favorites set.
     */
    private fun filtered(): List<ServerDto> = servers.filter {
        when (filter) {
            Filter.ALL -> true
            Filter.FAV -> it.id in favorites
            Filter.STD -> ServerFormat.kind(it) == NodeKind.STANDARD
            Filter.LTE -> ServerFormat.kind(it) == NodeKind.ANTIJAM
            Filter.GAME -> ServerFormat.kind(it) == NodeKind.GAMING
        }
    }

    /**
     * Returning early when the filter is unchanged stops each refocus of the active filter row
     * from rebuilding the list and resetting the scroll. The scroll is reset after rebuild(), so
     * the new list starts at the top.
     */
    private fun applyFilter(f: Filter) {
        if (f == filter) return
        filter = f
        rebuild()
        scroll.scrollTo(0, 0)
    }

    // MARK: рендер список ------------------------------------------------------

    private fun filterRow(f: Filter): LinearLayout {
        val icon = tvIcon(ctx, f.icon, 32, Tv.TEXT_4)
        val title = ctx.tvText(str(f.label), 28, Tv.Font.INST_500, Tv.TEXT_3)
        val count = ctx.tvText("", 24, Tv.Font.INST_400, Tv.TEXT_4, mono = true)
        val r = ctx.hbox(18).apply {
            id = View.generateViewId()
            setPadding(u(ctx, 24), 0, u(ctx, 24), 0)
            addView(icon)
            addView(title, lp(0, WRAP, 1f))
            addView(count)
        }
        // Focusing a filter row applies it at once, so moving up or down switches lists.
        // renderFilters() runs on both gain and loss of focus because the label color depends on
        // isFocused, and applyFilter() skips rendering when the filter is unchanged.
        val bg = TvFocus.bind(r, 22, 0, Tv.SURFACE_LIGHT, Tv.SURFACE) { foc ->
            if (foc) applyFilter(f)
            renderFilters()
        }
        // OK moves focus to the first list row. When the list is empty, nothing happens.
        r.setOnClickListener { firstRow()?.row?.requestFocus() }
        // Registration must happen here, during view construction, because init and
        // renderFilters() iterate filterItems.
        filterItems[f] = FilterItem(r, icon, title, count, bg)
        return r
    }

    private fun renderFilters() {
        for ((f, item) in filterItems) {
            val sel = f == filter
            item.bg.selected = sel
            // The label is bright when its filter is active or its row has focus. The icon turns
            // PRIMARY only for the active filter.
            item.label.setTextColor(if (sel || item.root.isFocused) Tv.TEXT else Tv.TEXT_3)
            tint(item.icon, if (sel) Tv.PRIMARY else Tv.TEXT_4)
            // Counts are taken over the full server list, not the filtered one. For example, 10
            // servers with 3 favorites show 10 on ALL and 3 on FAV, whichever filter is active.
            item.count.text = servers.count {
                when (f) {
                    Filter.ALL -> true
                    Filter.FAV -> it.id in favorites
                    Filter.STD -> ServerFormat.kind(it) == NodeKind.STANDARD
                    Filter.LTE -> ServerFormat.kind(it) == NodeKind.ANTIJAM
                    Filter.GAME -> ServerFormat.kind(it) == NodeKind.GAMING
                }
            }.toString()
        }
        // Left from autoToggle and from every list row goes to the active filter's row. It is null
        // only if filterItems is empty.
        val f = filterItems[filter]?.root
        if (f != null) {
            autoToggle.nextFocusLeftId = f.id
            for (row in rows.values) row.row.nextFocusLeftId = f.id
        }
    }

    /**
     * Перестраивает список серверов.
     *
     * Строки пересоздаются, только когда меняется набор видимых серверов; иначе
     * существующие строки лишь перерисовываются.
     */
    private fun rebuild() {
        // Запоминаем, где стоял фокус, — вьюхи могут уплыть.
        val focusedRow = rows.entries.firstOrNull { it.value.row.isFocused }?.key
        // Both focused keys are captured before any views are removed, because recreating the rows
        // drops the focus.
        val focusedStar = rows.entries.firstOrNull { it.value.star.isFocused }?.key
        val shown = filtered()
        val auto = isAuto
        val selectedId = host.vm.selectedServer.value?.id

        // Compares ordered id lists. Switching from ALL [1,2,3] to FAV [2] recreates the rows. A
        // ping update that keeps [1,2,3] only rebinds them, and the same ids in a new order still
        // recreate.
        if (shown.map { it.id } != rows.keys.toList()) {
            list.removeAllViews()
            rows.clear()
            for (s in shown) {
                val r = buildRow(s)
                list.addView(r.container, lp(MATCH, u(ctx, 104)))
                rows[s.id] = r
            }
            // Focus is restored by server id onto the new views. If that id is no longer shown,
            // focus stays lost and the last block of this method recovers it.
            focusedRow?.let { rows[it]?.row?.requestFocus() }
            focusedStar?.let { rows[it]?.star?.requestFocus() }
        }
        // Every visible row is rebound on each call, so selection, ping and favorite changes
        // appear even when no rows were recreated.
        for (s in shown) rows[s.id]?.let { bindRow(it, s, auto, selectedId) }

        // связи фокуса между автовыбором и краями списка
        val firstRow = rows.values.firstOrNull()?.row
        // Down from the toggle goes to the first row, or stays on the toggle when the list is
        // empty.
        autoToggle.nextFocusDownId = (firstRow ?: autoToggle).id
        rows.values.firstOrNull()?.let {
            it.row.nextFocusUpId = autoToggle.id
            it.star.nextFocusUpId = autoToggle.id
        }
        rows.values.lastOrNull()?.let {
            // The last row and its star point down at themselves, so focus cannot leave the bottom
            // of the list.
            it.row.nextFocusDownId = it.row.id
            it.star.nextFocusDownId = it.star.id
        }

        // Under ALL with no servers at all, the loading label shows instead. A non-FAV filter with
        // no matches shows neither.
        empty.visibility =
            if (filter == Filter.FAV && shown.isEmpty() && servers.isNotEmpty()) View.VISIBLE else View.GONE
        loading.visibility = if (servers.isEmpty()) View.VISIBLE else View.GONE

        autoSwitch.setChecked(auto)
        tint(autoIcon, if (auto) Tv.PRIMARY else Tv.ICON)
        // In auto mode, the subtitle names the auto-selected server. A fresh copy is taken from
        // servers by id to get the current ping, and the flow value is the fallback. A pingMs of
        // 42 appends the formatted ms text. Without an auto-selected server, the plain string is
        // used.
        autoSub.text = when {
            !auto -> str(R.string.tv_auto_sub_off)
            else -> host.vm.autoSelectedServer.value?.let { a ->
                val s = servers.firstOrNull { it.id == a.id } ?: a
                val name = ServerFormat.displayName(s)
                str(R.string.tv_auto_sub_on,
                    if (s.pingMs > 0) "$name, ${str(R.string.tv_ping_ms, s.pingMs.toInt())}" else name)
            } ?: str(R.string.tv_auto_sub_on_plain)
        }
        // Refreshes the counts and points the nextFocusLeft of the newly created rows at the
        // active filter.
        renderFilters()
        host.refreshHints()

        // если фокус потерялся — вернём его на первую строку или на текущий фильтр
        if (view.isAttachedToWindow && view.findFocus() == null && host.currentScreen === this) {
            (rows.values.firstOrNull()?.row ?: filterItems[filter]?.root)?.requestFocus()
        }
    }

    private fun buildRow(s: ServerDto): Row {
        val flag = FlagView(ctx).apply {
            radius = uf(ctx, 10)
            setPlateColor(Tv.SURFACE_LIGHT)
            setServer(s)
        }
        val name = ctx.tvText(ServerFormat.displayName(s), 32, Tv.Font.INST_500, Tv.TEXT)
        val titleRow = ctx.hbox(14).apply {
            addView(name)
            // Only ANTIJAM (labeled LTE) and GAMING nodes get a badge. Other kinds show the name
            // alone.
            val badge = when (ServerFormat.kind(s)) {
                NodeKind.ANTIJAM -> ctx.tvText(str(R.string.tv_badge_lte), 19, Tv.Font.INST_500,
                    Tv.PRIMARY).apply {
                    background = roundRect(Color.TRANSPARENT, uf(ctx, 9), Tv.PRIMARY, u(ctx, 2))
                    setPadding(u(ctx, 11), u(ctx, 2), u(ctx, 11), u(ctx, 2))
                }
                NodeKind.GAMING -> ctx.tvText(str(R.string.tv_badge_game), 19,
                    Tv.Font.INST_500, Tv.TEXT_2).apply {
                    background = roundRect(Tv.BORDER_SUBTLE, uf(ctx, 9))
                    setPadding(u(ctx, 11), u(ctx, 4), u(ctx, 11), u(ctx, 4))
                }
                else -> null
            }
            if (badge != null) addView(badge)
        }
        val subtitle = ctx.tvText(ServerFormat.subtitle(ctx, s), 24, Tv.Font.INST_400,
            Tv.TEXT_3)
        val info = ctx.vbox().apply {
            addView(titleRow)
            addView(subtitle, lp().apply { topMargin = u(ctx, 4) })
        }

        // Чип «ВЫБРАНО».
        val chip = ctx.hbox(8).apply {
            // bindRow() finds the chip, ping dot and ping text by tag through row.findViewWithTag,
            // so each tag must be unique within a row.
            tag = "chip"
            background = roundRect(Tv.BORDER, uf(ctx, 12))
            setPadding(u(ctx, 14), u(ctx, 6), u(ctx, 14), u(ctx, 6))
            addView(tvIcon(ctx, R.drawable.ic_sym_check, 26, Tv.TEXT))
            addView(ctx.tvText(str(R.string.tv_selected), 22, Tv.Font.INST_500, Tv.TEXT))
        }

        // Индикатор пинга — цветной кружок + число.
        val pingDot = View(ctx).apply { tag = "pingDot" }
        val pingText = ctx.tvText("", 26, Tv.Font.INST_400, Tv.TEXT_2, mono = true)
            .apply { tag = "pingText" }
        val ping = ctx.hbox(10, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            // The minimum width keeps the ping column aligned across rows, whatever the length of
            // the text.
            minimumWidth = u(ctx, 118)
            addView(pingDot, lp(u(ctx, 12), u(ctx, 12)))
            addView(pingText)
        }

        // The focus and click lambdas need the Row, which is built only at the end. They run after
        // buildRow() returns, by which time r is assigned.
        lateinit var r: Row
        val row = ctx.hbox(26).apply {
            id = View.generateViewId()
            setPadding(u(ctx, 30), 0, u(ctx, 30), 0)
            addView(flag, lp(u(ctx, 68), u(ctx, 46)))
            addView(info, lp(0, WRAP, 1f))
            addView(chip)
            addView(ping)
        }
        // Focus changes rebind the row because dimming depends on row.isFocused. isAuto and the
        // selection are read fresh at that moment.
        TvFocus.bind(row, 24, scale = false) {
            bindRow(r, r.server, isAuto, host.vm.selectedServer.value?.id)
        }
        row.setOnClickListener { pick(r.server) }

        // Звезда — отдельная фокусная зона.
        val starIcon = ImageView(ctx)
        val star = FrameLayout(ctx).apply {
            id = View.generateViewId()
            addView(starIcon, FrameLayout.LayoutParams(u(ctx, 40), u(ctx, 40), Gravity.CENTER))
        }
        // Rebinding on star focus switches the outline star between TEXT_2 and DISABLED_2.
        TvFocus.bind(star, 24) {
            bindRow(r, r.server, isAuto, host.vm.selectedServer.value?.id)
        }
        star.setOnClickListener { toggleFavorite(r.server) }
        // Left and right move between the row and its own star.
        row.nextFocusRightId = star.id
        star.nextFocusLeftId = row.id

        val container = ctx.hbox(30).apply {
            addView(row, lp(0, MATCH, 1f))
            addView(star, lp(u(ctx, 104), u(ctx, 104)))
        }
        // притемняемые вьюхи — всё, что не чип
        r = Row(s, container, row, star, starIcon, flag, listOf(flag, info, ping))
        return r
    }

    /** Состояние строки: выбрана / не выбрана / в фокусе / пинг / звезда. */
    private fun bindRow(r: Row, s: ServerDto, autoOn: Boolean, selectedId: Int?) {
        // Всё, кроме чипа, притемняется, пока действует автовыбор (фокус всё зажигает).
        val dim = autoOn && !r.row.isFocused
        // Alpha animates to 0.38 when dimmed and to 1 otherwise, over 300 ms. The animation starts
        // on every bind, even when the value is unchanged.
        for (v in r.fade) v.animate().alpha(if (dim) 0.38f else 1f).setDuration(300).start()
        // The flag stays grayscale whenever auto is on, even while the row has focus.
        r.flag.grayscale = autoOn

        // The chip appears only in manual mode and only on the row whose id matches the selection.
        r.row.findViewWithTag<View>("chip")?.visibility =
            if (!autoOn && selectedId == s.id) View.VISIBLE else View.GONE

        val pingText = r.row.findViewWithTag<TextView>("pingText")
        val pingDot = r.row.findViewWithTag<View>("pingDot")
        // For example, 45 ms gives SUCCESS, 95 ms gives WARNING, 150 ms gives PRIMARY, and 0 or
        // below gives DISABLED_2.
        val dotColor = when {
            s.pingMs <= 0 -> Tv.DISABLED_2
            s.pingMs < 70 -> Tv.SUCCESS
            s.pingMs < 120 -> Tv.WARNING
            else -> Tv.PRIMARY
        }
        pingDot?.background = circle(dotColor)
        // A positive ping wins. Otherwise pingPending shows an ellipsis, and a dash marks no data.
        pingText?.text = when {
            s.pingMs > 0 -> str(R.string.tv_ping_ms, s.pingMs.toInt())
            s.pingPending -> "…"
            else -> "—"
        }

        // Favorites show a filled star, PRIMARY in manual mode and muted in auto mode.
        // Non-favorites show an outline star that brightens only while the star cell has focus.
        val fav = s.id in favorites
        r.starIcon.setImageDrawable(
            ctx.tinted(if (fav) R.drawable.ic_sym_star_filled else R.drawable.ic_sym_star,
                if (fav) { if (autoOn) Tv.TEXT_4 else Tv.PRIMARY }
                else { if (r.star.isFocused) Tv.TEXT_2 else Tv.DISABLED_2 })
        )
    }

    private fun firstRow(): Row? = rows.values.firstOrNull()

    // MARK: действия -----------------------------------------------------------

    private fun pick(server: ServerDto) {
        val vm = host.vm
        // With an expired subscription, this returns home without changing the selection.
        if (vm.isSubscriptionExpired()) { host.showHome(); return }

        val state = vm.vpnState.value
        // Connected, Connecting and Preparing count as active, so only idle states start a
        // connection.
        val active = state is VpnState.Connected || state is VpnState.Connecting ||
            state is VpnState.Preparing
        vm.selectServer(server)
        // When a connection is already active, only selectServer() is called here.
        if (!active) vm.toggleConnect()
        host.showHome("loc")
    }

    private fun toggleAuto() {
        val vm = host.vm
        // Turning auto on: the id -1 entry is taken from the unfiltered vm.servers, because
        // this.servers excludes it. If it is absent, the method returns silently.
        if (!isAuto) {
            val auto = vm.servers.value.firstOrNull { it.id == -1 } ?: return
            val state = vm.vpnState.value
            val active = state is VpnState.Connected || state is VpnState.Connecting ||
                state is VpnState.Preparing
            vm.selectServer(auto)
            // Unlike pick(), an expired subscription here skips the connect without redirecting
            // home.
            if (!active && !vm.isSubscriptionExpired()) vm.toggleConnect()
            return
        }
        // Авто выключаем — фиксируем сервер, выбранный автоматически, иначе последний
        // подключённый или первый в списке.
        val manual = vm.autoSelectedServer.value?.let { a -> servers.firstOrNull { it.id == a.id } }
            ?: servers.firstOrNull { it.id == vm.apiService.lastConnectedServerId }
            ?: servers.firstOrNull() ?: return
        // Returns with no change and no toast only when servers is empty. Otherwise one of the
        // fallbacks always yields a server.
        vm.selectServer(manual)
        host.toast(str(R.string.tv_toast_auto_off), TvToastKind.OFF)
    }

    private fun toggleFavorite(server: ServerDto) {
        val wasFav = server.id in favorites
        // The visible ids and the index are captured before the toggle, because rebuild() replaces
        // the rows that the neighbor lookup depends on.
        val visible = filtered().map { it.id }
        val idx = visible.indexOf(server.id)

        FavoriteServers.toggle(ctx, server.id)
        favorites = FavoriteServers.get(ctx)

        // Снятие фаворита во вкладке «Избранное» убирает строку — переносим фокус
        // на соседнюю, а если её нет — на фильтр.
        if (wasFav && filter == Filter.FAV) {
            // Prefers the row below, then the row above. With visible [4,7,9], removing 7 focuses
            // 9, and removing 9 focuses 7. Focus goes to the neighbor's star, and a single
            // remaining row falls back to the FAV filter row.
            val next = visible.getOrNull(idx + 1) ?: visible.getOrNull(idx - 1)
            rebuild()
            (next?.let { rows[it]?.star } ?: filterItems[Filter.FAV]?.root)?.requestFocus()
        } else {
            rebuild()
        }
        host.toast(
            str(if (wasFav) R.string.tv_toast_fav_removed else R.string.tv_toast_fav_added),
            TvToastKind.STAR
        )
    }

    private fun renderStatus(state: VpnState) {
        val (color, label) = when (state) {
            is VpnState.Connected ->
                Tv.PRIMARY to str(R.string.tv_status_on, host.connectedName() ?: "")
            is VpnState.Connecting, is VpnState.Preparing ->
                Tv.WARNING to str(R.string.tv_status_connecting)
            else -> Tv.DISABLED_2 to str(R.string.tv_status_off)
        }
        statusDot.background = circle(color)
        // Strips trailing spaces and '·' characters from the label, which matters when
        // connectedName() is null and an empty name is substituted.
        statusText.text = label.trimEnd(' ', '·')
    }

    override fun requestInitialFocus(focus: String?) {
        // The focus argument is ignored. Auto mode focuses the toggle. In manual mode, focus goes
        // to the selected server's row when the current filter shows it, and otherwise to the
        // toggle.
        val target = when {
            isAuto -> autoToggle
            host.vm.selectedServer.value?.let { rows[it.id]?.row } != null ->
                rows[host.vm.selectedServer.value!!.id]!!.row
            else -> autoToggle
        }
        target.requestFocus()
        TvFocus.snap(target)
    }

    override fun hints(focused: View?): List<TvHint> {
        val back = TvHint(str(R.string.tv_key_back), str(R.string.tv_hint_to_home))
        // Checks run in order: filter row, star, auto toggle, list row. Any other view gets only
        // the back hint.
        val onFilter = filterItems.values.any { it.root === focused }
        val row = rows.values.firstOrNull { it.row === focused }
        val onStar = rows.values.firstOrNull { it.star === focused }
        return when {
            onFilter -> listOf(TvHint("↑ ↓", str(R.string.tv_hint_filter)),
                TvHint("→", str(R.string.tv_hint_to_list)), back)
            onStar != null -> listOf(
                TvHint("OK", str(
                    if (onStar.server.id in favorites) R.string.tv_hint_remove_fav
                    else R.string.tv_hint_add_fav
                )),
                TvHint("←", str(R.string.tv_hint_to_country)),
                back
            )
            focused === autoToggle -> listOf(
                TvHint("OK", str(if (isAuto) R.string.tv_hint_turn_off else R.string.tv_hint_turn_on)),
                TvHint("↓", str(R.string.tv_hint_to_servers)),
                back
            )
            row != null -> listOf(
                TvHint("OK", str(
                    if (isAuto) R.string.tv_hint_pick_manual else R.string.tv_hint_connect_row
                )),
                TvHint("→", str(R.string.tv_hint_favorite)),
                TvHint("←", str(R.string.tv_hint_filters)),
                back
            )
            else -> listOf(back)
        }
    }

    /**
     * Back is always consumed and returns to home, the same destination that pick() uses.
     */
    override fun onBack(): Boolean {
        host.showHome("loc")
        return true
    }
}
