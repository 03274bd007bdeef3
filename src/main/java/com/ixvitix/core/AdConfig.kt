package com.ixvitix.core

import kotlinx.serialization.Serializable

/** Ad settings: global and TV switches, rotation interval and the ads to show. */
@Serializable
data class AdConfig(
    val enabled: Boolean = false,
    val tvEnabled: Boolean = false,
    val rotateSeconds: Int = 20,
    val ads: List<Ad> = emptyList(),
)
