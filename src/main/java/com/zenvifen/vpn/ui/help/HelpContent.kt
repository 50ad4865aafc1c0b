package com.zenvifen.vpn.ui.help

/**
 * Data for an in-app guide: resource ids for its icon, title, lede, steps, optional modes and FAQ.
 */
internal data class HelpContent(
    val key: String,
    val icon: Int,
    val title: Int,
    val lede: Int,
    val stepsTitle: Int,
    val steps: List<Step>,
    /** Optional mode lines (icon, color, title, text); empty by default. */
    val modes: List<Mode> = emptyList(),
    val faq: List<Faq>,
) {
    data class Step(val icon: Int, val title: Int, val text: Int)

    data class Faq(val question: Int, val answer: Int)

    /**
     * Unlike Step, this also carries a color resource id. Every field here holds a resource id,
     * not a literal value.
     */
    data class Mode(val icon: Int, val color: Int, val title: Int, val text: Int)
}
