/*
 * Binds three tab views to destination ids, turning taps into navigation and destination changes
 * back into tab selection. Each click goes through navigateTo, which either does nothing, pops
 * back to the Settings entry already on the stack, or navigates with back-stack state saved and
 * restored. The NavController listener then marks the matching tab as selected. The badge and dot
 * setters only change the binding and do not affect navigation.
 */
package com.zenvifen.vpn.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navOptions
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.ViewTabBarBinding
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.performLightClick

/**
 * Drives the custom bottom tab bar: tab clicks navigate through the given
 * NavController, and the selected tab follows the current destination.
 */
class TabBarController(
    private val binding: ViewTabBarBinding,
    private val navController: NavController,
) {

    /**
     * Keys are destination ids. navigateTo receives them directly, and the listener compares them
     * against the ids in the current destination's hierarchy.
     */
    private val tabs: Map<Int, android.view.View> = mapOf(
        R.id.navigation_home to binding.tabHome,
        R.id.navigation_support to binding.tabSupport,
        R.id.navigation_settings to binding.tabSettings,
    )

    init {
        tabs.forEach { (id, view) ->
            view.applyPressScale()
            view.setOnClickListener {
                it.performLightClick()
                navigateTo(id)
            }
        }

        // Keep the selected tab in sync with the current destination.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val hierarchy = destination.hierarchy.map { it.id }.toSet()
            // App selection and DNS screens belong to Settings, so they keep
            // the Settings tab selected.
            val inheritsSettings = destination.id == R.id.navigation_app_selection ||
                destination.id == R.id.navigation_dns
            // The hierarchy includes parent graph ids, so a tab keyed by a nested graph id stays
            // selected on any screen inside that graph.
            tabs.forEach { (id, view) ->
                view.isSelected = hierarchy.contains(id) ||
                    (inheritsSettings && id == R.id.navigation_settings)
            }
        }
    }

    fun navigateTo(destinationId: Int, args: Bundle? = null) {
        // Tapping the tab that is already current does nothing, but a call with args still
        // navigates so the destination receives the new arguments.
        if (navController.currentDestination?.id == destinationId && args == null) return

        val currentId = navController.currentDestination?.id
        // Popping to Settings returns to the Settings instance already on the
        // back stack instead of rebuilding a second SettingsFragment on top of it.
        if (destinationId == R.id.navigation_settings && args == null) {
            // With inclusive set to false, the pop stops at the Settings entry itself and leaves
            // it on top.
            if (currentId == R.id.navigation_app_selection) {
                navController.popBackStack(R.id.navigation_settings, false)
                return
            }
            // Return to the hub through the stack, not by rebuilding it.
            if (currentId == R.id.navigation_dns) {
                navController.popBackStack(R.id.navigation_settings, false)
                return
            }
        }

        navController.navigate(
            destinationId,
            args,
            navOptions {
                launchSingleTop = true
                restoreState = true
                // Popping to the start destination with saveState, together with restoreState
                // above, gives each tab its own back stack: leaving a tab saves its stack, and
                // returning to it restores that stack instead of starting fresh.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            },
        )
    }

    /** Unread badge on the Support tab. Hidden unless [count] is positive. */
    fun setUnreadCount(count: Int) {
        binding.tabSupportBadge.isVisible = count > 0
        // For example, 150 shows "99+". A zero or negative count hides the badge, though its text
        // is still set.
        binding.tabSupportBadge.text = if (count > 99) "99+" else count.toString()
    }

    /** Dot on the Settings tab signalling a pending update. */
    fun setUpdatePending(pending: Boolean) {
        binding.tabSettingsDot.isVisible = pending
    }
}
