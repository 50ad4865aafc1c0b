package com.zenvifen.vpn.utils

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Tactile feedback helpers.
 *
 * [performHeavyClick] — a primary action.
 * [performLightClick] — a routine UI tap.
 */
fun View.performHeavyClick() {
    // CONFIRM exists only from API 30. FLAG_IGNORE_GLOBAL_SETTING makes the feedback fire even
    // when system touch feedback is switched off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        performHapticFeedback(HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    } else {
        @Suppress("DEPRECATION")
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }
}

fun View.performLightClick() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    } else {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }
}

/** Function form of [View.performLightClick] for callers that pass the view. */
@JvmName("performLightClickOn")
fun performLightClick(view: View) = view.performLightClick()
