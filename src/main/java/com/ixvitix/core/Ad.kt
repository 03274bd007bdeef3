/*
 * Describes a serializable ad; every field except id and mediaUrl has a default, so decoded input
 * may omit those others.
 */
package com.ixvitix.core

import kotlinx.serialization.Serializable

@Serializable
data class Ad(
    val id: String,
    val placement: String = "all",
    val type: String = "image",
    val mediaUrl: String,
    val clickUrl: String? = null,
    val weight: Int = 1,
    val start: Long? = null,
    val end: Long? = null
)
