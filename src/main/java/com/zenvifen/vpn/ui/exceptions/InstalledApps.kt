package com.zenvifen.vpn.ui.exceptions

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.text.Collator
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenComparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/** Lists installed apps (user-installed ones, plus system apps that have a launcher or leanback
 * entry, never this app itself) with a label and an icon. Pinned apps come first, then the rest
 * A–Z by label. Icons are images clipped to a rounded-rect so they never render as a circle, and
 * the whole set is cached after the first full load. Built on IO, with a small icon.
 *
 * [load] returns a Flow of [Progress] ticks emitted chunk-by-chunk, so a caller (the picker) can
 * fill its grid as the list grows instead of waiting for all of it. */
object InstalledApps {
    /** From [InstalledApps.load]: a growing [Loading.loaded] prefix (in display order) while
     * icons are built, then [Done] with the cached final list. */
    sealed interface Progress {
        data class Loading(val total: Int, val loaded: List<App>) : Progress
        data class Done(val apps: List<App>) : Progress
    }

    class App(val name: String, val pkg: String, val icon: Drawable?)

    private const val ICON_DP = 40 // icon bitmap size in dp
    private const val ICON_RADIUS_DP = 12 // icon corner radius in dp
    /**
     * For 20 apps, Loading ticks carry 6, 12, 18, then 20 entries.
     */
    private const val CHUNK = 6 // icons loaded (and emitted to the caller) per batch

    /** Last fully loaded list; null until [load] has completed once. */
    @Volatile private var cache: List<App>? = null

    /** The already-built list, or null if it isn't loaded yet. */
    fun cached(): List<App>? = cache

    /**
     * Build the installed-apps list, emitting [Progress.Loading] snapshots that grow a chunk at a
     * time and one final [Progress.Done]. Labels and the sort order are worked out up front; icons
     * are the slow part and are built [CHUNK] at a time on [Dispatchers.IO].
     */
    fun load(context: Context, pinned: Set<String>): Flow<Progress> = flow {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        val apps = candidates(appContext) // metadata only

        // Sends the total before any icon is built, so the caller can size its grid up front.
        emit(Progress.Loading(total = apps.size, loaded = emptyList()))

        // Pair (info, label) so the comparator never calls into the PackageManager.
        val collator = Collator.getInstance(Locale.getDefault()).apply { strength = Collator.PRIMARY }
        // A blank label falls back to the package name, so every entry has a non-empty sort key.
        val labelled = apps.map { it to pm.getApplicationLabel(it).toString().trim().ifEmpty { it.packageName } }
        // false sorts before true, so pinned packages come first; sortedWith is stable, so equal
        // labels keep candidate order.
        val sorted = labelled.sortedWith(
            compareBy<Pair<ApplicationInfo, String>> { it.first.packageName !in pinned }
                .thenComparator { a, b -> collator.compare(a.second, b.second) },
        )

        // toInt truncates: at density 2.625, 40dp gives 105px, while the radius stays 31.5f.
        val iconPx = (ICON_DP * appContext.resources.displayMetrics.density).toInt()
        val radiusPx = ICON_RADIUS_DP * appContext.resources.displayMetrics.density
        val loaded = ArrayList<App>(sorted.size)

        for (chunk in sorted.chunked(CHUNK)) {
            // Icon build is decode+draw+rounded-rect clip per app — slow, and why this Flow runs on IO.
            for ((info, name) in chunk) {
                // A failing icon leaves this app with a null icon instead of aborting the whole
                // list.
                val icon = runCatching { roundedIcon(appContext, pm.getApplicationIcon(info), iconPx, radiusPx) }.getOrNull()
                loaded += App(name, info.packageName, icon)
            }
            // toList copies, so each emitted snapshot stays fixed while later chunks keep
            // appending to loaded.
            emit(Progress.Loading(total = sorted.size, loaded = loaded.toList()))
        }
        cache = loaded // returned by [cached] from now on
        emit(Progress.Done(loaded))
    }.flowOn(Dispatchers.IO)

    /** True if the current set of candidate packages differs from the cached list's packages, or
     * if nothing is cached yet. The scan runs on [Dispatchers.IO]. */
    suspend fun isStale(context: Context): Boolean {
        // With nothing cached, no scan runs.
        val cached = cache ?: return true
        return withContext(Dispatchers.IO) {
            val live = candidates(context.applicationContext).map { it.packageName }.toSet()
            // Only package sets are compared, so order, label and icon changes never make the list
            // stale.
            live != cached.map { it.pkg }.toSet()
        }
    }

    private fun candidates(context: Context): List<ApplicationInfo> {
        val pm = context.packageManager
        // Packages that have a launcher or leanback-launcher entry.
        val intents = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
        )
        // toSet collapses packages matched by both intents.
        val visible = intents.flatMap { queryActivities(pm, it) }.map { it.activityInfo.packageName }.toSet()

        // Keep: not ourselves, and either user-installed or (for system apps) launcher-visible.
        return installed(pm).filter {
            // Non-system apps stay even without a launcher entry; system apps need one.
            it.packageName != context.packageName &&
                ((it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                    it.packageName in visible)
        }
    }

    /** Installed applications, using the flags-object overload on API 33+. */
    @Suppress("DEPRECATION")
    private fun installed(pm: PackageManager): List<ApplicationInfo> =
        if (Build.VERSION.SDK_INT >= 33) pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        else pm.getInstalledApplications(0)

    @Suppress("DEPRECATION")
    private fun queryActivities(pm: PackageManager, intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= 33) pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        else pm.queryIntentActivities(intent, 0)

    /** Rasterize [src] into a [size]px bitmap clipped to a [radius]-rounded rect. Adaptive icons are
     * drawn layer by layer (background, then foreground) over bounds grown by size/4 on each side,
     * so their outer bleed area falls outside the clip. */
    private fun roundedIcon(context: Context, src: Drawable, size: Int, radius: Float): Drawable {
        // ARGB_8888 keeps the corners outside the clip transparent.
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The clip is set before drawing, so every later draw is confined to the rounded rect.
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, Path.Direction.CW)
        })
        if (Build.VERSION.SDK_INT >= 26 && src is AdaptiveIconDrawable) {
            // Full adaptive canvas is 108dp at the 72dp icon = 1.5× → inset bounds by size/4 each way.
            val inset = size / 4
            // Either layer may be null; background is drawn first so the foreground lands on top.
            listOfNotNull(src.background, src.foreground).forEach {
                it.setBounds(-inset, -inset, size + inset, size + inset)
                it.draw(canvas)
            }
        } else {
            src.setBounds(0, 0, size, size)
            src.draw(canvas)
        }
        return BitmapDrawable(context.resources, out)
    }
}
