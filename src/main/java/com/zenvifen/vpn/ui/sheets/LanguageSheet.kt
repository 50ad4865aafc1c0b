/*
 * Shows a bottom sheet with a Russian and an English option, puts a check mark on the active one
 * and switches the app locale when one is tapped. Rows are added with addOption and then restyled.
 * A tap calls pick, which waits 250 ms on the main-thread handler. It then closes the sheet and,
 * only if the tag differs, calls setApplicationLocales. onDestroyView clears pending callbacks and
 * the binding, so a queued pick is dropped once the view is gone.
 */
package com.zenvifen.vpn.ui.sheets

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.LocaleListCompat
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.SheetLanguageBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.applySystemBarInsets

/**
 * Выбор языка приложения. Язык применяется через [AppCompatDelegate]. Два языка (ru/en).
 */
class LanguageSheet : FoxBottomSheet() {

    private var binding: SheetLanguageBinding? = null
    /**
     * Bound to the main looper so the delayed pick runs on the UI thread; onDestroyView removes
     * everything still queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        binding = SheetLanguageBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(top = true)

        // Текущий активный язык: всё, кроме "ru", считается "en".
        val locales = resources.configuration.locales
        // A null first locale also falls to "en", so a device language of "de" puts the check on
        // the English row.
        val currentTag = when (locales[0]?.language) {
            "ru" -> "ru"
            else -> "en"
        }

        // Тег, название и описание языка.
        val langs = listOf(
            Triple("ru", "Русский", getString(R.string.st_lang_ru_note)),
            Triple("en", "English", getString(R.string.st_lang_en_note)),
        )

        // Keeps each tag paired with its row binding so the styling loop below can compare it with
        // currentTag.
        val rows = langs.map { (tag, label, desc) ->
            tag to b.languageList.addOption(label, desc, onClick = { pick(tag) })
        }

        rows.forEach { (tag, row) ->
            // Галочка только у текущего языка.
            row.optionCheck.visibility = if (tag == currentTag) View.VISIBLE else View.GONE
            row.optionTitle.textSize = 16f
            // Вертикальный отступ строки — 15dp.
            val py = (15 * resources.displayMetrics.density).toInt()
            row.optionBody.setPadding(row.optionBody.paddingLeft, py, row.optionBody.paddingRight, py)
            // Шрифт ярлыка — Instrument Sans medium.
            row.optionTitle.typeface =
                ResourcesCompat.getFont(requireContext(), R.font.instrument_sans_medium)
        }
    }

    private fun pick(tag: String) {
        // Recomputed at tap time with the same ru-or-en rule as onViewCreated, so a re-tap of the
        // checked row only closes the sheet.
        val current = when (resources.configuration.locales[0]?.language) {
            "ru" -> "ru"
            else -> "en"
        }
        // Both branches check isAdded because the sheet may already be detached when the 250 ms
        // delay ends.
        handler.postDelayed({
            // Выбран уже активный язык — Activity не пересоздаём, просто закрываем.
            if (tag == current) {
                if (isAdded) dismiss()
                return@postDelayed
            }
            // dismissAllowingStateLoss — смена локали пересоздаёт Activity.
            if (isAdded) dismissAllowingStateLoss()
            // Активити пересоздастся и применит язык.
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(tag)
            )
        }, 250L)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "language_sheet"
    }
}
