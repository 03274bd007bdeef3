package com.ixvitix.tv

import androidx.compose.ui.graphics.Color

/**
 * Global colour palette. The background and panel colours follow the
 * shade preference of the app; the accent colours are fixed.
 */
object C {

    /**
     * Fixed accent colours, built once when C is first used. Unlike bg, panel and panel2, which
     * re-read the shade preference on every access, these never follow shade mode.
     */
    val silver = Color(0xFFC9CCD1)
    /**
     * Values are 0xAARRGGBB; the leading FF keeps each colour fully opaque.
     */
    val dim    = Color(0xFF7D8188)
    val white  = Color.White
    val focus  = Color(0xFF3A3D42)
    val now    = Color(0xFF2A2C30)

    // ── read shade from prefs (falls back to 0 on any failure) ────────────────
    private val shade: Int get() = runCatching { App.inst.prefs.shade }.getOrDefault(0)

    /** Page background — changes with shade mode */
    val bg: Color get() = listOf(
        Color(0xFF000000),
        Color(0xFF16171A),
        Color(0xFF1A1E24)
    )[shade.coerceIn(0, 2)]

    /** Panel / card background — changes with shade mode */
    val panel: Color get() = listOf(
        Color(0xFF111214),
        Color(0xFF222428),
        Color(0xFF252A31)
    )[shade.coerceIn(0, 2)]

    /** Slightly lighter panel — changes with shade mode */
    val panel2: Color get() = listOf(
        Color(0xFF1B1C1F),
        Color(0xFF2D2F34),
        Color(0xFF30363E)
    )[shade.coerceIn(0, 2)]
}
