package com.ixvitix.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.ByteString.Companion.decodeBase64

// Shared JSON helpers for the Xtream Codes API.

/** Lenient field readers: blank or "null" values read as null; numbers may arrive as strings. */
internal fun JsonObject.s(k: String): String? {
    val p = this[k] as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    // JSON null, blank text and the literal "null" all read as null.
    return p.content.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Parsed through Double, so "3.7" reads as 3.
 */
internal fun JsonObject.i(k: String): Int? = s(k)?.toDoubleOrNull()?.toInt()

internal fun JsonObject.l(k: String): Long? = s(k)?.toDoubleOrNull()?.toLong()

/** Decodes base64 as UTF-8; returns the input unchanged if it isn't valid base64, "" for null. */
internal fun b64(s: String?): String {
    if (s == null) return ""
    // Invalid base64 returns s unchanged. Bytes that are not valid UTF-8 are replaced rather than
    // rejected.
    return s.decodeBase64()?.utf8() ?: s
}
