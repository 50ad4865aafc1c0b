package com.zenvifen.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * What the distribution channel of this build ([BuildConfig.STORE]) allows.
 *
 * "direct" (the APK from the site) and "bridge" (the same build under the old package, which moves
 * users to the new one) take payments in the app and update themselves. Any other channel is a
 * store: payments go through the bot and updates through the store page.
 */
object Store {
    private const val DIRECT = "direct"
    private const val BRIDGE = "bridge"

    val isBridge: Boolean get() = BuildConfig.STORE == BRIDGE

    /** Self-update checks and APK installs; otherwise [openStorePage]. */
    val selfUpdates: Boolean get() = BuildConfig.STORE == DIRECT || isBridge

    /** In-app payment entries (payment sheet, buy buttons, auto-renew); otherwise the bot. */
    @Suppress("UNUSED_PARAMETER")
    fun paymentsAllowed(context: Context): Boolean = BuildConfig.STORE == DIRECT || isBridge

    fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Opens this app's page in the store app; does nothing when no app handles the link. */
    fun openStorePage(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }
}
