package com.ixvitix.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mensagem de aviso do servidor.
 */
data class ServerStatus(
    val id: String,
    /** "info" | "warning" | "outage" */
    val level: String,
    val title: String,
    val message: String,
    /** "until" convertido pra epoch ms; null quando não há data. */
    val untilMs: Long?,
    val link: String?,
) {
    /**
     * Only the exact lowercase "outage" counts; parse always lowercases level.
     */
    val isOutage: Boolean get() = level == "outage"

    companion object {
        /**
         * Valida o JSON: `id` + (title ou message) obrigatórios. Tolerante a
         * "until" vazio/nulo (nunca expira); não-vazio inválido → rejeita.
         * null = inválido.
         */
        fun parse(text: String?): ServerStatus? { return try {
            val raw = text?.trim().orEmpty()
            if (raw.isEmpty()) {
                null
            } else {
                val obj = Json.parseToJsonElement(raw) as? JsonObject
                if (obj == null) {
                    null
                } else {
                    // Nulls, non-primitives and blank strings all count as missing; values come
                    // back trimmed.
                    fun JsonObject.str(k: String): String? =
                        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()
                            ?.takeIf { it.isNotEmpty() }
                    val id = obj.str("id") ?: return null
                    val title = obj.str("title")
                    val message = obj.str("message")
                    if (title == null && message == null) return null
                    val level = obj.str("level")?.lowercase()
                        ?.takeIf { it in setOf("info", "warning", "outage") } ?: "info"
                    // A non-https link is dropped, but the status itself is kept.
                    val link = obj.str("link")?.takeIf { it.startsWith("https://") }
                    val untilMs =
                        obj.str("until")?.let { Iso8601.parse(it) ?: return null }
                    // One of title or message may end up empty, never both.
                    ServerStatus(id, level, title.orEmpty(), message.orEmpty(), untilMs, link)
                }
            }
        } catch (e: Throwable) {
            null
        } }

        /**
         * Regra de exibição: mostra se há status, id não-dispensado e not-yet-expired.
         */
        fun visible(st: ServerStatus?, nowMs: Long, dismissed: Set<String>): ServerStatus? {
            if (st == null || st.id in dismissed) return null
            // Expires at the exact instant: nowMs equal to untilMs hides it.
            if (st.untilMs != null && nowMs >= st.untilMs) return null
            return st
        }
    }
}
