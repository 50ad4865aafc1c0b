package com.zenvifen.vpn.xray

import java.net.IDN
import java.util.Locale

/**
 * Свой формат правил сайтов вместо сырых доменных записей Xray. Запись сохраняется как написали,
 * а в конфиг уходит punycode:
 *  • точка в начале: ".corp.local" — сам домен + все сабдомены;
 *  • звёздочка: маска, в конфиг уходит как регулярка;
 *  • обычный: "example.com".
 */
object SiteRules {

    enum class Kind { DOMAIN, ZONE, MASK }

    fun kindOf(v: String): Kind = when {
        '*' in v -> Kind.MASK
        v.startsWith('.') -> Kind.ZONE      // ".corp.local": сам домен + всё под ним
        else -> Kind.DOMAIN
    }

    /** Как написал юзер, лишнее снимаем: "https://x.ru/a" и "x.ru:443" → "x.ru". */
    fun normalize(raw: String): String {
        var s = raw.trim().lowercase()
        s = s.substringAfter("://")
        s = s.substringBefore('/').substringBefore('?').substringBefore('#')
        if (!(s.startsWith('.') || '*' in s)) s = s.substringBefore(':') // маску/зону порт не трогаем
        return s.trimEnd('.')
    }

    fun isValid(v: String): Boolean {
        if (v.isEmpty() || v == ".") return false
        if (!v.contains('.')) return false
        if (!ALLOWED.matches(v)) return false
        if (v.contains("..")) return false
        // тот же IDN, что уходит в конфиг: если тут не парсится, в конфиг не попадёт
        if (kindOf(v) != Kind.MASK && toAscii(v.removePrefix(".")) == null) return false
        if (IPV4.matches(v)) return false
        // метки со звёздочкой идут в регулярку без punycode, поэтому в них только ASCII
        if (kindOf(v) == Kind.MASK && v.split('.').any { '*' in it && it.any { c -> c.code > 127 } }) return false
        return true
    }

    private fun toAscii(host: String): String? = runCatching {
        IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase()
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Значение для конфига Xray: domain:/regexp: в нижнем регистре + punycode. null = не переводится. */
    fun toXrayDomain(v: String): String? = when (kindOf(v)) {
        Kind.ZONE -> "domain:" + (toAscii(v.removePrefix(".")) ?: return null)
        Kind.DOMAIN -> "domain:" + (toAscii(v) ?: return null)
        Kind.MASK -> "regexp:" + maskToRegex(v)
    }

    /** Маска в регулярку для Xray. */
    private fun maskToRegex(value: String): String {
        val sb = StringBuilder("^")
        var rest = value
        if (rest.startsWith("*.")) {
            sb.append(".+\\.")
            rest = rest.removePrefix("*.")
        }
        val deep = rest.endsWith(".*")
        if (deep) rest = rest.removeSuffix(".*")
        rest.split('.').forEachIndexed { i, label ->
            if (i > 0) sb.append("\\.")
            if ('*' in label) {
                label.split('*').forEachIndexed { j, part ->
                    if (j > 0) sb.append("[^.]*")
                    sb.append(part)
                }
            } else {
                sb.append(toAscii(label) ?: label)
            }
        }
        if (deep) sb.append("\\..+")
        sb.append('$')
        return sb.toString()
    }

    private val ALLOWED = Regex("""[\p{L}\p{N}.*-]+""")
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
}
