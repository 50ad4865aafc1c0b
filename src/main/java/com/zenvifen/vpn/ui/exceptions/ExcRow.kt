package com.zenvifen.vpn.ui.exceptions

/** A row of the exceptions list. */
sealed interface ExcRow {
    /** Stable key: a type prefix plus the package or the skeleton index, never the position. */
    val key: String
    data class App(val app: InstalledApps.App, val checked: Boolean) : ExcRow {
        /**
         * The key depends only on the package, so toggling checked changes the row's contents, not
         * its identity.
         */
        override val key get() = "app:${app.pkg}"
    }
    /**
     * Keys are built from the index, so skeleton indices must be unique within one list.
     */
    data class Skeleton(val index: Int, val alpha: Float) : ExcRow { override val key get() = "skel:$index" }
    object Empty : ExcRow { override val key get() = "empty" }
    object Note  : ExcRow { override val key get() = "note" }
}
