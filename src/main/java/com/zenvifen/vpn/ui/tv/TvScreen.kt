package com.zenvifen.vpn.ui.tv

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Section plein écran de l'interface TV, avec son propre scope de coroutines
 * annulé lors du détachement.
 */
abstract class TvScreen(val host: TvActivity) {

    /** Scope des tâches de la section, annulé par [detach]. */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    abstract val view: View

    /** Donne le focus initial, selon la clé [focus]. */
    abstract fun requestInitialFocus(focus: String?)

    /** Indications contextuelles selon l'élément focalisé. */
    abstract fun hints(focused: View?): List<TvHint>

    open fun onBack(): Boolean = false
    open fun attach() {}
    open fun onDetached() {}

    /**
     * The scope is cancelled before onDetached runs. A cancelled scope cannot launch again, so a
     * detached screen needs a new instance.
     */
    fun detach() { scope.cancel(); onDetached() }

    protected fun str(res: Int, vararg args: Any): String = host.getString(res, *args)
}
