package com.zenvifen.vpn.ui.sheets

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.zenvifen.vpn.databinding.ItemDetailRowBinding
import com.zenvifen.vpn.databinding.ItemSheetOptionBinding

// === Общие builders строк для sheet'ов ===

/**
 * Добавляет строку-вариант в LinearLayout; по нажатию вызывает [onClick].
 * Пустые [sub] и [value] скрываются.
 */
fun LinearLayout.addOption(
    title: String,
    sub: String? = null,
    value: String? = null,
    onClick: ((ItemSheetOptionBinding) -> Unit)
): ItemSheetOptionBinding {
    // Inflated unattached and added by addView below, so the binding can be returned to the
    // caller.
    val row = ItemSheetOptionBinding.inflate(LayoutInflater.from(context), this, false)
    row.optionTitle.text = title
    row.optionSub.text = sub
    row.optionSub.visibility = if (sub.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
    row.optionValue.text = value
    row.optionValue.visibility = if (value.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
    // Only optionBody takes clicks, and the row binding is passed back to the caller.
    row.optionBody.setOnClickListener { onClick(row) }
    addView(row.root)
    return row
}

/**
 * Добавляет строку детали для LinearLayout'а: label-value, с разделителем между рядами.
 * Пустое [value] — строка не добавляется. Если [onClick] задан — строка становится кликабельной.
 */
fun LinearLayout.addDetailRow(
    label: String,
    value: String?,
    onClick: (() -> Unit)? = null
) {
    if (value.isNullOrBlank()) return
    val row = ItemDetailRowBinding.inflate(LayoutInflater.from(context), this, false)
    // Counts every child already in the layout, so only the first row added to an empty layout has
    // no divider.
    row.rowDivider.visibility = if (childCount > 0) android.view.View.VISIBLE else android.view.View.GONE
    row.rowLabel.text = label
    row.rowValue.text = value
    if (onClick != null) {
        row.rowBody.isClickable = true
        row.rowBody.isFocusable = true
        row.rowBody.setOnClickListener { onClick() }
    }
    addView(row.root)
}

/**
 * Помечает строку-чекбокс: квадрат всегда на месте, галочка видна только у выбранной строки.
 */
fun ItemSheetOptionBinding.setBoxChecked(checked: Boolean) {
    optionCheckbox.visibility = android.view.View.VISIBLE
    optionCheckbox.isSelected = checked
    // Alpha 0 hides only the image. The box stays visible and keeps its place in the row.
    optionCheckbox.imageAlpha = if (checked) 255 else 0
}
