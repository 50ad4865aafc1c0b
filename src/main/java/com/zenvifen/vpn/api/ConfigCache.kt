package com.zenvifen.vpn.api

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Кеш выданных бэком готовых WG-конфигов (интерфейсы и хосты) в
 * SharedPreferences; итоговый .conf для хоста собирается ЛОКАЛЬНО, без сети.
 */
class ConfigCache(
    private val prefs: SharedPreferences,
    private val gson: Gson,
) {

    /**
     * Сохранить пачку, если она НЕ пустая: при пустом ответе `/configs`
     * существующий кеш не трогаем. Не-пустой → сохраняем выдачу ЦЕЛИКОМ.
     */
    fun save(response: ConfigsResponse) {
        // A response with hosts but no interfaces is also ignored, since no host could be resolved
        // without its interface.
        if (response.interfaces.isEmpty()) {
            Log.w(TAG, "пустой ответ /configs — прежний кеш оставлен")
            return
        }
        try {
            // apply() writes asynchronously; the catch mainly covers gson.toJson failures, not
            // disk errors.
            prefs.edit()
                .putString(KEY_PAYLOAD, gson.toJson(response))
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .apply()
            Log.i(TAG, "сохранено интерфейсов=${response.interfaces.size} хостов=${response.hosts.size}")
        } catch (e: Exception) {
            Log.w(TAG, "не удалось сохранить конфиги: ${e.message}")
        }
    }

    /**
     * Прочитать кеш; null — кеша нет ИЛИ payload битый
     * (тогда кеш выбрасывается).
     */
    fun load(): ConfigsResponse? {
        val raw = prefs.getString(KEY_PAYLOAD, null) ?: return null
        return try {
            gson.fromJson(raw, ConfigsResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Log.w(TAG, "кеш конфигов испорчен, выбрасываю: ${e.message}")
            clear()
            null
        }
    }

    /** Время сохранения (System.currentTimeMillis) или 0, если кеша нет. */
    fun savedAt(): Long = prefs.getLong(KEY_SAVED_AT, 0L)

    /** Явно сбросить кеш. */
    fun clear() {
        prefs.edit().remove(KEY_PAYLOAD).remove(KEY_SAVED_AT).apply()
    }

    /**
     * Итоговый .conf для хоста `hostId` БЕЗ сети: AWG-конфиг интерфейса хоста,
     * прогнанный через endpoint-override хоста. null — если кеша, хоста или
     * его интерфейса нет.
     */
    fun confForHost(hostId: Int): String? {
        // Each lookup re-reads and re-parses the whole payload from prefs.
        val cached = load() ?: return null
        val host = cached.hosts.firstOrNull { it.id == hostId } ?: return null
        val iface = cached.interfaces.firstOrNull { it.interfaceId == host.interfaceId }
            ?: return null
        return applyEndpointOverride(iface.conf, host.endpoint)
    }

    /** Есть ли в кеше хоть один интерфейс. */
    fun hasConfigs(): Boolean {
        // load() may clear a corrupt cache as a side effect of this check.
        val cached = load()
        return cached != null && cached.interfaces.isNotEmpty()
    }

    /** id интерфейса хоста из кеша или null. */
    fun interfaceIdFor(hostId: Int): Int? =
        load()?.hosts?.firstOrNull { it.id == hostId }?.interfaceId

    companion object {
        private const val TAG = "ConfigCache"
        private const val KEY_PAYLOAD = "cached_configs_v1"
        private const val KEY_SAVED_AT = "cached_configs_saved_at"

        /**
         * host[:port] из host.Endpoint поверх `Endpoint = host:port` AWG-конфига:
         * IPv6 в квадратных скобках, порт из host-Endpoint имеет приоритет, иначе
         * сохраняется порт исходного конфига, без порта — только хост. Пустой
         * host-Endpoint → конфиг без изменений.
         */
        fun applyEndpointOverride(conf: String, relay: String?): String {
            if (conf.isBlank() || relay.isNullOrBlank()) return conf
            val r = relay.trim()
            // Checked once per call; every Endpoint line in conf gets the same rewrite.
            val hasPort = HOST_WITH_PORT.matches(r)
            return ENDPOINT_LINE.replace(conf) { m ->
                val prefix = m.groupValues[1] // "  Endpoint = "
                val oldPort = m.groupValues[3] // ":51820" или ""
                val tail = m.groupValues[4] // trailing пробелы/табы
                val rewritten = if (hasPort) r else r + oldPort
                prefix + rewritten + tail
            }
        }

        // Строка `Endpoint = <host>(:<port>)?` с сохранением rest-of-line
        // (в т.ч. \r перед \n). Группа 2 = хост ([v6] или имя без ':').
        private val ENDPOINT_LINE = Regex(
            pattern = """^([ \t]*Endpoint[ \t]*=[ \t]*)(\[[^]]+]|[^:\s]+)(:\d+)?([ \t]*)$""",
            options = setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE),
        )

        // Валидация формы host:port для host.Endpoint.
        private val HOST_WITH_PORT =
            Regex("""^\[[^]]+]:\d+$|^[^:\s\[]+:\d+$""")
    }
}
