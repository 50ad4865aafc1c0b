/*
 * Turns server records from the API into display text and badge state for location lists: cleaned
 * node names, node kind and its badge chip, subtitles, country names, search keywords and flag
 * drawables. Node kind is derived from the premium and gaming flags, and it drives both the badge
 * text and the chip styling in bindBadge. Country text comes from small built-in tables with a
 * Russian variant, used when the locale language is "ru", and an English variant for every other
 * language. When a table has no entry, the text falls back to the platform's localized country
 * name and then to the upper-cased code. The object holds no state, and each call reads only its
 * arguments and app resources.
 */
package com.zenvifen.vpn.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.xray.NodeKind
import java.util.Locale

object ServerFormat {

    /**
     * Marks the automatic-selection entry, identified either by the sentinel id -1 or by a country
     * code of "auto" in any letter case.
     */
    fun isAuto(server: ServerDto): Boolean {
        return server.id == -1 || server.countryCode.equals("auto", ignoreCase = true)
    }

    /** Имя ноды без ведущих эмодзи и пробелов; если ничего не осталось — исходное имя. */
    fun displayName(server: ServerDto): String {
        // Strips only leading emoji-like characters and stops at the first letter, digit or other
        // character. Flag emoji are made of surrogate pairs, so "🇩🇪 Germany" loses both halves of
        // each regional indicator and then the space, giving "Germany". Any other character
        // outside the BMP is also dropped when it leads. A name made only of such characters falls
        // back to the original.
        return server.name
            .dropWhile { ch ->
                Character.getType(ch) == Character.SURROGATE.toInt() ||
                    Character.getType(ch).let { t ->
                        t == Character.OTHER_SYMBOL.toInt() ||
                            t == Character.NON_SPACING_MARK.toInt()
                    } || ch == '\uFE0F' || ch == '\u200D' || ch == ' '
            }
            .ifBlank { server.name }
    }

    /**
     * Premium is checked before gaming, so a server with both flags is ANTIJAM, and one with
     * neither flag is STANDARD.
     */
    fun kind(server: ServerDto): NodeKind = when {
        server.isPremium -> NodeKind.ANTIJAM
        server.isGaming -> NodeKind.GAMING
        else -> NodeKind.STANDARD
    }

    /**
     * STANDARD yields null, which callers treat as "no badge"; the other kinds map to string
     * resources.
     */
    fun badge(context: Context, kind: NodeKind): String? = when (kind) {
        NodeKind.STANDARD -> null
        NodeKind.GAMING -> context.getString(R.string.location_badge_gaming)
        NodeKind.ANTIJAM -> context.getString(R.string.location_badge_antijam)
    }

    fun badge(context: Context, server: ServerDto): String? {
        // The auto entry never shows a badge, whatever its premium or gaming flags are.
        if (isAuto(server)) return null
        return badge(context, kind(server))
    }

    fun bindBadge(view: TextView, server: ServerDto?) {
        // A null server or a null label hides the chip with GONE and returns before text or
        // styling are set, so the hidden view keeps its previous text and colours.
        val label = if (server == null) null else badge(view.context, server)
        view.visibility = if (label != null) View.VISIBLE else View.GONE
        if (label == null) return
        view.text = label
        // label is non-null only when server is non-null, so the !! cannot throw here. Only GAMING
        // and ANTIJAM reach this point, so the non-gaming branches below style ANTIJAM.
        val gaming = kind(server!!) == NodeKind.GAMING
        view.setBackgroundResource(
            if (gaming) R.drawable.bg_chip_small else R.drawable.bg_chip_whitelist,
        )
        view.setTextColor(
            ContextCompat.getColor(
                view.context,
                if (gaming) R.color.color_muted_strong else R.color.color_primary,
            ),
        )
    }

    /** Город ноды, если указан, иначе столица страны. */
    fun subtitle(context: Context, server: ServerDto): String =
        server.city ?: capital(context, server.countryCode)

    /** Столица страны на языке интерфейса, fallback — отображаемое имя страны. */
    fun capital(context: Context, countryCode: String): String {
        // The UI locale decides both which table language is used and the language of the fallback
        // country name.
        val locale = localeOf(context)
        // The code is upper-cased to match the table keys, so "de" finds Berlin or Берлин. Any
        // language other than "ru" gets the English capital.
        return capitalFor(countryCode.uppercase(Locale.ROOT), locale.language == "ru")
            ?: Locale("", countryCode).getDisplayCountry(locale).ifBlank {
                countryCode.uppercase(Locale.ROOT)
            }
    }

    fun countryName(code: String, locale: Locale): String {
        // Anything that is not exactly two characters is returned upper-cased without a lookup;
        // for example, "auto" gives "AUTO".
        if (code.isBlank() || code.length != 2) return code.uppercase(Locale.ROOT)
        val iso = code.uppercase(Locale.ROOT)
        val ru = locale.language == "ru"
        // Short names take precedence over platform names for the listed codes. "UK" is accepted
        // alongside GB and maps to the same text.
        shortNameFor(iso, ru)?.let { return it }
        return Locale("", code).getDisplayCountry(locale).ifBlank { code.uppercase(Locale.ROOT) }
    }

    /**
     * Builds match keys for a country filter: the displayed name, the platform name in the given
     * locale, the English platform name and the code exactly as passed. Entries may repeat or be
     * blank. A code of any other length gives an empty list.
     */
    fun searchNames(code: String, locale: Locale): List<String> {
        if (code.length != 2) return emptyList()
        val cl = Locale("", code)
        return listOf(
            countryName(code, locale),
            cl.getDisplayCountry(locale),
            cl.getDisplayCountry(Locale.ENGLISH),
            code,
        )
    }

    /**
     * The first configured locale is used, and the JVM default replaces it when that entry is
     * null.
     */
    @Suppress("DEPRECATION")
    private fun localeOf(context: Context): Locale =
        context.resources.configuration.locales[0] ?: Locale.getDefault()

    /**
     * Короткое имя страны по ISO для отображения/поиска.
     * null → берём системное имя Locale.getDisplayCountry.
     */
    private fun shortNameFor(iso: String, ru: Boolean): String? = when (iso) {
        "US" -> if (ru) "США" else "USA"
        "GB", "UK" -> if (ru) "Англия" else "UK"
        "BA" -> if (ru) "Босния" else "Bosnia"
        "MK" -> if (ru) "Македония" else "N. Macedonia"
        "KR" -> if (ru) "Корея" else "Korea"
        "AE" -> if (ru) "ОАЭ" else "UAE"
        "HK" -> if (ru) "Гонконг" else "Hong Kong"
        "MD" -> if (ru) "Молдова" else "Moldova"
        "CZ" -> if (ru) "Чехия" else "Czechia"
        else -> null
    }

    /**
     * Looks up a drawable named flag_ plus the lower-cased code, so "DE" becomes flag_de; resource
     * names are lower-case, so upper-case input must be folded. A blank code and a missing
     * drawable both yield 0, so callers have to treat 0 as "no flag".
     */
    fun flagRes(context: Context, countryCode: String): Int {
        if (countryCode.isBlank()) return 0
        return context.resources.getIdentifier("flag_${countryCode.lowercase(Locale.ROOT)}", "drawable", context.packageName)
    }

    /** Столицы по ISO‑коду страны (RU / EN). null → показать отображаемое имя страны. */
    private fun capitalFor(iso: String, ru: Boolean): String? = when (iso) {
        "DE" -> if (ru) "Берлин" else "Berlin"
        "FR" -> if (ru) "Париж" else "Paris"
        "NL" -> if (ru) "Амстердам" else "Amsterdam"
        "US" -> if (ru) "Вашингтон" else "Washington"
        "GB" -> if (ru) "Лондон" else "London"
        "UK" -> if (ru) "Лондон" else "London"
        "JP" -> if (ru) "Токио" else "Tokyo"
        "KR" -> if (ru) "Сеул" else "Seoul"
        "SG" -> if (ru) "Сингапур" else "Singapore"
        "RU" -> if (ru) "Москва" else "Moscow"
        "FI" -> if (ru) "Хельсинки" else "Helsinki"
        "TR" -> if (ru) "Анкара" else "Ankara"
        "CA" -> if (ru) "Оттава" else "Ottawa"
        "AU" -> if (ru) "Канберра" else "Canberra"
        "IN" -> if (ru) "Нью-Дели" else "New Delhi"
        "SE" -> if (ru) "Стокгольм" else "Stockholm"
        "NO" -> if (ru) "Осло" else "Oslo"
        "PL" -> if (ru) "Варшава" else "Warsaw"
        "IT" -> if (ru) "Рим" else "Rome"
        "ES" -> if (ru) "Мадрид" else "Madrid"
        "PT" -> if (ru) "Лиссабон" else "Lisbon"
        "GR" -> if (ru) "Афины" else "Athens"
        "IE" -> if (ru) "Дублин" else "Dublin"
        "CH" -> if (ru) "Берн" else "Bern"
        "AT" -> if (ru) "Вена" else "Vienna"
        "BE" -> if (ru) "Брюссель" else "Brussels"
        "DK" -> if (ru) "Копенгаген" else "Copenhagen"
        "CZ" -> if (ru) "Прага" else "Prague"
        "UA" -> if (ru) "Киев" else "Kyiv"
        "KZ" -> if (ru) "Астана" else "Astana"
        "BR" -> if (ru) "Бразилия" else "Brasília"
        "MX" -> if (ru) "Мехико" else "Mexico City"
        "AR" -> if (ru) "Буэнос-Айрес" else "Buenos Aires"
        "CO" -> if (ru) "Богота" else "Bogotá"
        "CL" -> if (ru) "Сантьяго" else "Santiago"
        "TH" -> if (ru) "Бангкок" else "Bangkok"
        "VN" -> if (ru) "Ханой" else "Hanoi"
        "MY" -> if (ru) "Куала-Лумпур" else "Kuala Lumpur"
        "ID" -> if (ru) "Джакарта" else "Jakarta"
        "PH" -> if (ru) "Манила" else "Manila"
        "HK" -> if (ru) "Гонконг" else "Hong Kong"
        "TW" -> if (ru) "Тайбэй" else "Taipei"
        "CN" -> if (ru) "Пекин" else "Beijing"
        "IS" -> if (ru) "Рейкьявик" else "Reykjavík"
        "LU" -> if (ru) "Люксембург" else "Luxembourg"
        "EE" -> if (ru) "Таллин" else "Tallinn"
        "LV" -> if (ru) "Рига" else "Riga"
        "LT" -> if (ru) "Вильнюс" else "Vilnius"
        "EG" -> if (ru) "Каир" else "Cairo"
        "AE" -> if (ru) "Абу-Даби" else "Abu Dhabi"
        "SA" -> if (ru) "Эр-Рияд" else "Riyadh"
        "QA" -> if (ru) "Доха" else "Doha"
        "NZ" -> if (ru) "Веллингтон" else "Wellington"
        "ZA" -> if (ru) "Претория" else "Pretoria"
        "BG" -> if (ru) "София" else "Sofia"
        "RO" -> if (ru) "Бухарест" else "Bucharest"
        "HU" -> if (ru) "Будапешт" else "Budapest"
        "RS" -> if (ru) "Белград" else "Belgrade"
        "HR" -> if (ru) "Загреб" else "Zagreb"
        "SK" -> if (ru) "Братислава" else "Bratislava"
        "SI" -> if (ru) "Любляна" else "Ljubljana"
        "CY" -> if (ru) "Никосия" else "Nicosia"
        "MT" -> if (ru) "Валлетта" else "Valletta"
        "MD" -> if (ru) "Кишинёв" else "Chișinău"
        "AM" -> if (ru) "Ереван" else "Yerevan"
        "GE" -> if (ru) "Тбилиси" else "Tbilisi"
        "AZ" -> if (ru) "Баку" else "Baku"
        "PE" -> if (ru) "Лима" else "Lima"
        "BA" -> if (ru) "Сараево" else "Sarajevo"
        "BY" -> if (ru) "Минск" else "Minsk"
        "KG" -> if (ru) "Бишкек" else "Bishkek"
        "TJ" -> if (ru) "Душанбе" else "Dushanbe"
        "UZ" -> if (ru) "Ташкент" else "Tashkent"
        "TM" -> if (ru) "Ашхабад" else "Ashgabat"
        "MN" -> if (ru) "Улан-Батор" else "Ulaanbaatar"
        "AL" -> if (ru) "Тирана" else "Tirana"
        "MK" -> if (ru) "Скопье" else "Skopje"
        "ME" -> if (ru) "Подгорица" else "Podgorica"
        else -> null
    }
}
