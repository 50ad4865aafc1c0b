package com.zenvifen.vpn.viewmodel

/**
 * Определение «чужого» формата ключа: ссылка любой схемы (xx://),
 * текст с пробельными символами или слишком короткая строка — всё это
 * не panel-токен.
 */
object LoginInput {

    private val SCHEME = Regex("^[a-z][a-z0-9+.\\-]*://", RegexOption.IGNORE_CASE)

    /** @param isSubLink true — ссылка подписки; тогда ввод не считается чужим. */
    fun isForeign(text: String, isSubLink: Boolean): Boolean {
        // Subscription links skip every check, though their scheme would match below.
        if (isSubLink) return false
        val s = text.trim()
        if (SCHEME.containsMatchIn(s)) return true          // любая xx://
        if (s.any { it.isWhitespace() }) return true        // есть пробельные символы
        // Trimmed text is measured, so a 15-character token is foreign and 16 is not.
        return s.length < 16                                // короткие строки
    }
}
