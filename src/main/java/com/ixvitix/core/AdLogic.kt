package com.ixvitix.core

import kotlinx.serialization.json.Json

/** Reading the remote ad config, and which ads a placement rotates. */
object AdLogic {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** The config, or null when [text] is not one. */
    fun parse(text: String?): AdConfig? =
        runCatching { json.decodeFromString(AdConfig.serializer(), text!!) }.getOrNull()

    /**
     * Ads for [placement]: none while ads are off, or on a TV while TV ads are off; otherwise the
     * ads for this placement or "all" whose start/end window (epoch seconds) holds [nowSec].
     */
    fun eligible(config: AdConfig?, placement: String, tv: Boolean,
                 nowSec: Long = System.currentTimeMillis() / 1000): List<Ad> {
        if (config == null || !config.enabled || (tv && !config.tvEnabled)) return emptyList()
        return config.ads.filter {
            (it.placement == placement || it.placement == "all") &&
                (it.start == null || nowSec >= it.start) && (it.end == null || nowSec < it.end)
        }
    }
}
