package com.zenvifen.vpn.utils

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * Runs [actionId] only while [fromDestination] is the current destination, so a second tap that
 * lands after the first navigation finds another destination and does nothing.
 */
fun Fragment.navigateFrom(@IdRes fromDestination: Int, @IdRes actionId: Int) {
    val nav = findNavController()
    if (nav.currentDestination?.id != fromDestination) return
    nav.navigate(actionId)
}
